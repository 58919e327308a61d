package caltevex.velrabex.base.entity;

/**
 * 上传设备信息类型：
 * sorterPicture  上传分类图片
 * errorInfo      上传故障信息
 * advInfo        上传广告信息
 * network        上传网络状态
 * basicInfo      上传基础信息
 * doorStatus     上传外门状态
 */
public enum DeviceUploadTypeEnum {
    /**
     * Constant names are used as-is as upload type strings, so renaming one changes what is sent.
     */
    sorterPicture, errorInfo, advInfo, network, basicInfo, doorStatus
}
