package com.caltevex.velrabex.handler.enums;

/**
 * Phases of the deposit flow. Constants are referenced by name, so reordering them changes only
 * ordinal() values and anything that relies on them.
 */
public enum Processing {
    WAIT_LIGHT_SENSOR1, // 等待光感1触发
    WAIT_LIGHT_SENSOR3, // 等待光感3触发
    WAIT_LIGHT_SENSOR2, // 等待光感2触发
    WAIT_LIGHT_SENSOR4, // 等待光感4触发
    WAIT_LIGHT_SENSOR4_OUT, // 等待光感4离开
    NO_AI_WAIT_LIGHT_SENSOR4, // 无AI时等待传感器4触发
    START_GET_WEIGHT, // 开始处理重量信息阶段
    WAIT_GET_WEIGHT, // 等待获取重量阶段
    WAIT_GET_AI_RESULT, // 等待获取ai结果阶段
    START_GET_AI_RESULT, // 启动ai处理结果阶段
    OPEN_DOOR, // 开门阶段
    WAIT_FRAUD, // 监测欺诈行为
    WAIT_LIGHT_SENSOR_FRAUD,  // 欺诈中等待光感触发阶段
    START_CLOSE_DOOR, // 开始关门阶段
    STOP_CONVEYOR, // 停止传送带阶段
    WAIT_CLOSE_DOOR, // 等待关门阶段
    WAIT_BOTTLE_OUT, // 等待瓶子出去阶段
    BARCODE_DM_CODE_JUDGMENT, // 条形码\dm码判断
    MATERIAL_JUDGMENT,
    BACKEND_MATERIAL_JUDGMENT, // 材料判断 后台处理判断
    REJECT_FRAUD,
    WAIT_CLOSE_MINTIME,
    WAIT_LAST_CURRENT,
    NO_PROCESSING // 无处理
}
