/*
 * Drives a group of LAN IP cameras through their CGI HTTP interface and moves their snapshots and
 * recorded clips into cloud object storage. Query and configuration calls build a URL that ends
 * with the admin login and pass it to LanHttpUtil.getForAsync, then report through the static
 * listeners; onGetQueryResultListener receives codes 100 to 105 that identify the operation.
 * Snapshot methods download a JPEG, compress it to WEBP, write a monitor-image row and upload it,
 * and the upload callback later deletes or updates that row. History-video methods ask each camera
 * for recordings in a time window and gather playback URLs in the shared videoLanPaths list under
 * the object lock. When indexCheckCount reaches the camera count, the list goes to
 * handleFileDownload, whose listener uploads or reports each finished file; setCameraIndexes must
 * run before any method that walks cameraIndexes.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Xml;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.JsonArray;
import com.caltevex.logger.Logger;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.MonitorImgEntity;
import caltevex.velrabex.base.http.HttpMethods;
import caltevex.velrabex.base.http.OssUploadFile;
import caltevex.velrabex.base.utils.CalcUtil;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.DeviceSetting;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.ThreadManager;
import caltevex.velrabex.pocvideo.XmlUtil;
import caltevex.velrabex.pocvideo.entity.CodecEntity;
import caltevex.velrabex.pocvideo.entity.DevStatusEntity;
import caltevex.velrabex.pocvideo.entity.VideoEncoderEntity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IPCameraUtil {
    /**
     * Pattern whose underscore-separated fields updateCameraTime splits apart, in the order year,
     * month, day, hour, minute, second.
     */
    static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINESE);
    /**
     * Number of entries in the last list given to setCameraIndexes that were 2 or higher;
     * setCameraIndexes resets it before counting.
     */
    public static int internalCameraCount = 0;

    /**
     * Receives the result text of the device queries; the first argument names the operation: 100
     * SD status, 101 device info, 102 reboot, 103 stream switches, 105 stream2 encoder.
     */
    static OnGetQueryResultListener onGetQueryResultListener;
    /**
     * Told whether a camera answered the time update in updateCameraTime.
     */
    private static OnDetectMonitorCallback onDetectMonitorCallback;
    /**
     * Gets video counts and downloaded files for orders handled by the history query and the
     * download listener.
     */
    private static OnGetVideoCheckStatus onGetVideoCheckStatus;

    public static void setOnGetVideoCheckStatus(OnGetVideoCheckStatus onGetVideoCheckStatus) {
        IPCameraUtil.onGetVideoCheckStatus = onGetVideoCheckStatus;
    }

    // 外部相机拍摄图片存储地址
    private static String externalImgPath = "";
    /**
     * Set by every getDevStatus reply, so after a query of all cameras it holds the answer of
     * whichever camera replied last.
     */
    public static boolean isGetSdCardSuccess = false;
    /**
     * Playback URLs gathered from all cameras in the current history round; handleFileDownload
     * clears the list it is given once the download tasks are built.
     */
    public static List<String> videoLanPaths = new ArrayList<>();
    /**
     * Lock held by the success callbacks of the history queries while they bump the counter and
     * append to videoLanPaths.
     */
    static final Object object = new Object();
    /**
     * Last reported upload percentage for each file, at the same position as its name in
     * videoFileNames; handleFileDownload reallocates it for each batch.
     */
    static int[] fileUploadProgressS;
    /**
     * Local file names of the current batch, as built in handleFileDownload; the upload progress
     * callback matches uploaded names against it.
     */
    static String[] videoFileNames;
    /**
     * Replies, successful or failed, received in the current history round; when it reaches the
     * expected count it is reset to 0 and the download starts.
     */
    public static int indexCheckCount = 0;
    /**
     * When serverId is non-null, getHistoryVideoPaths reports video counts together with videoId
     * and serverId, and the download listener passes serverId along with each downloaded file.
     */
    public static String serverId = null, videoId = null;
    /**
     * Camera numbers used as indexes into Constants.monitoringIp; every operation called with
     * index -1 and every history round walks this list.
     */
    static List<Integer> cameraIndexes;

    static int stepIndex = 0;
    /**
     * Size of the last download batch; the upload callbacks compare haveUploadVideo with it to log
     * the final summary.
     */
    private static int totalCounts = 0;
    /**
     * Download callbacks seen in the current batch; completions, errors, pauses and warnings all
     * increase it.
     */
    private static int finalCounts = 0;
    /**
     * Uploads finished in the current batch, whether they succeeded or failed.
     */
    private static int haveUploadVideo = 0;
    private static int failDownloadCount = 0;
    private static int successDownloadCount = 0;
    /**
     * Listener of the current batch; callbacks from tasks whose listener is another instance
     * return early, so events that arrive late from an earlier batch are ignored.
     */
    private static FileDownloadListener fileDownloadListener;

    public static void setOnDetectMonitorCallback(OnDetectMonitorCallback onDetectMonitorCallback) {
        IPCameraUtil.onDetectMonitorCallback = onDetectMonitorCallback;
    }

    /**
     * Tells whether a camera answered the time-update request.
     */
    public interface OnDetectMonitorCallback {
        void onSuccess(int index, boolean connectStatus);
    }

    /**
     * onTempSave carries a downloaded local path, onSuccess carries the local path and the remote
     * object URL, and onFailure carries an error text.
     */
    public interface OnGetSnapshotListener {
        void onTempSave(String filePath, int saveSuccess, int index);

        void onSuccess(String filePath, String url, int saveSuccess);

        void onFailure(String error);
    }

    /**
     * Interface for history-path results; in the methods shown, only onFailure is called.
     */
    public interface OnGetHistoryVideoPathsListener {
        void onSuccess(ArrayList<String> stringArrayList, ArrayList<String> stringArrayList1);

        void onFailure(String error);
    }

    /**
     * Receives the playback URLs from the hourly history query, or its error text.
     */
    public interface OnGetHistoryVideoPathsListener2 {
        void onSuccess(ArrayList<String> stringArrayList);

        void onFailure(String error);
    }

    /**
     * index is the operation code, result is the readable text, and status is true only for
     * replies to set requests.
     */
    public interface OnGetQueryResultListener {
        void onResult(int index, String result, boolean status);
    }

    public static void setOnGetQueryResultListener(OnGetQueryResultListener onGetQueryResultListener) {
        IPCameraUtil.onGetQueryResultListener = onGetQueryResultListener;
    }


    /**
     *  设置相机编号列表，并统计内部与外部相机数量
     */
    public static void setCameraIndexes(List<Integer> indexes) {
        // Reset before counting so that repeated calls do not add to an earlier total.
        internalCameraCount = 0;
        // Stores the caller's list itself, so later changes the caller makes to it are visible to
        // every method that walks cameraIndexes.
        cameraIndexes = indexes;
        int count = 0;
        for (Integer index : indexes) {
            // Indexes 0 and 1 are counted as external and the rest as internal; for example [0, 1,
            // 2, 3, 4] logs 3 internal and 2 external.
            if (index < 2) {
                count++;
            } else {
                internalCameraCount++;
            }
        }
        Logger.i("【Monitor】 内部：" + internalCameraCount + "个 外部：" + count);
    }

    public static List<Integer> getCameraIndexes() {
        return cameraIndexes;
    }

    /**
     *  CGI 登录参数：admin 账号，密码取本地配置
     */
    private static String login() {
        // Appended to every CGI URL that this class authenticates with user and password; the
        // password is read from the local config on each call, so a changed setting applies to the
        // next request.
        return "username=admin&password=" + LocalConfigManager.getInstance().getLocalConfigEntity().getCameraPassword();
    }

    /**
     *  更新摄像头时间
     * @param address
     */
    public static void updateCameraTime(String address, final int index) {
        // Formats the current phone time and splits it into six zero-padded fields, for example
        // month "03", which become the year-to-second query parameters.
        String timeStr = fileNameFormat.format(new Date(System.currentTimeMillis()));
        String[] split = timeStr.split("_");
        String url = "http://" + address + "/cgi-bin/time?update_method=MANUAL&year=" + split[0]
                + "&month=" + split[1]
                + "&day=" + split[2]
                + "&hour=" + split[3]
                + "&min=" + split[4]
                + "&sec=" + split[5]
                + "&" + login();
        // Any successful HTTP reply marks the camera connected, whatever its body; a failure marks
        // it disconnected. The state is stored by the position reported back, and the callback is
        // given the index passed in.
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                setCameraConnectState(position, true);
                if (onDetectMonitorCallback != null) {
                    onDetectMonitorCallback.onSuccess(index, true);
                }
            }

            @Override
            public void onFailure(String result, int position) {
                setCameraConnectState(position, false);
                if (onDetectMonitorCallback != null) {
                    onDetectMonitorCallback.onSuccess(index, false);
                }
            }
        });
    }

    /**
     *   查看sd卡信息
     * @param index
     */
    public static void getDevStatus(int index) {
        // Looks up the address by index in Constants.monitoringIp, unlike the other query methods,
        // which take the address as an argument.
        String url = "http://" + Constants.monitoringIp[index] + "/cgi-bin/getDevState?" + login();
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                // Parses the XML reply into DevStatusEntity; only an sd1 value of exactly "1"
                // counts as a working card.
                DevStatusEntity devStatus = XmlUtil.parseFromXml(DevStatusEntity.class, result);
                Logger.i("【Monitor】" + Constants.monitoringIp[index] + " SD卡状态信息：" + devStatus.toString());
                isGetSdCardSuccess = "1".equals(devStatus.getSd1());
                if ( isGetSdCardSuccess ) {
                    if ( onGetQueryResultListener != null ) {
                        // Both outcomes report code 100 with status false; only the message text
                        // differs.
                        onGetQueryResultListener.onResult(100, "SD卡正常",  false);
                    }
                } else {
                    if ( onGetQueryResultListener != null ) {
                        onGetQueryResultListener.onResult(100, "SD卡未识别或损耗",  false);
                    }
                }
            }

            @Override
            public void onFailure(String result, int index) {
                if ( onGetQueryResultListener != null ) {
                    onGetQueryResultListener.onResult(100, result,  false);
                }
                Logger.i( result);
            }
        });
    }

    /**
     *   查看监控设备信息
     * @param index
     */
    public static void getDevInfo(String address,int index) {
        String url = "http://" + address +  "/cgi-bin/getinfo?" + login();
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                Logger.i("【Monitor】" + address + " 设备信息：" + result);
                // Strips the XML declaration, the "<info" prefix and every "/>" so that only the
                // attribute text is left; for example a reply element info with model="x" becomes
                // model="x" with the surrounding spaces. The declaration must match exactly,
                // spacing included, or it stays in the text.
                String replaceRoot = result.replace( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" , "");
                String replaceInfo = replaceRoot.replace( "<info" , "");
                String info = replaceInfo.replace( "/>" , "");
                if ( onGetQueryResultListener != null ) {
                    onGetQueryResultListener.onResult(101, "设备信息" + info,  false);
                }
            }

            @Override
            public void onFailure(String result, int index) {
                if ( onGetQueryResultListener != null ) {
                    onGetQueryResultListener.onResult(101, result,  false);
                }
                Logger.i( result);
            }
        });
    }

    /**
     *   恢复出厂设置
     * @param index
     */
    public static void factoryReset(String address, int index) {
        // Only the reply is logged; no listener is told about the outcome.
        String url = "http://" + address +  "/cgi-bin/factory_reset?retain_network=1&" + login();
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                Logger.i("【Monitor】" + address + " 恢复出厂设置：" + result);
            }

            @Override
            public void onFailure(String result, int index) {
                Logger.i( result);
            }
        });
    }

    /**
     *   设置摄像头本地录像存储配置
     * @param index
     */
    public static void setScheduleStorage(String address, int index) {
        // Sends one fixed set of storage parameters and only logs the reply.
        String url = "http://" + address +  "/cgi-bin/setScheduleStorage?localEnable=1&remoteEnable=0&remote_nfs_server=XXXXX&nfs_server_path=XXXXXX&recordFileSize=2&stream=2&JpegInterval=0&enable=1&" + login();
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                Logger.i("【Monitor】" + address + " 本地录像存储配置：" + result);
            }

            @Override
            public void onFailure(String result, int index) {
                Logger.i( result);
            }
        });
    }

    /**
     *   监控重启
     * @param index
     */
    public static void reboot(String address, int index) {
        String url = "http://" + address +  "/cgi-bin/reboot?" + login();
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                Logger.i("【Monitor】" + address + " 设备重启：" + result);
                // This declaration is matched with a trailing CRLF, unlike the one in getDevInfo;
                // the text left between the reboot tags is compared with "true" exactly, so any
                // leftover whitespace gives the failure message.
                String replaceRoot = result.replace( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" , "");
                String replaceInfo = replaceRoot.replace( "<reboot>" , "");
                String info = replaceInfo.replace( "</reboot>" , "");
                if ( onGetQueryResultListener != null ) {
                    onGetQueryResultListener.onResult(102,"请求重启监控" +  ("true".equals(info) ? "成功，正在重启..." : "失败"),  false);
                }
            }

            @Override
            public void onFailure(String result, int index) {
                if ( onGetQueryResultListener != null ) {
                    onGetQueryResultListener.onResult(102, result,  false);
                }
                Logger.i( result);
            }
        });
    }

    /**
     *  查询或设置码流配置状态
     * @param index
     */
    public static void setDevCodec(String address, int index, boolean isSet) {
        /*
         * stream0_enable=0&stream1_enable=1
         * */
        String url = isSet ? "http://" + address + "/cgi-bin/set_start_codec?stream0_enable=0&stream1_enable=1&" + login()
                : "http://" + address + "/cgi-bin/set_start_codec?" + login() ;
        // With isSet the URL turns stream0 off and stream1 on; without it, the same endpoint is
        // called with only the login, and its reply is treated as the current settings. Both
        // replies are parsed by parseCodecData.
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                String str = parseCodecData(result);
                Logger.i("【Monitor】" + address + " 码流配置：" + str);
                if (isSet) {
                    if ( onGetQueryResultListener != null ) {
                        // Set replies report status true; query replies report false.
                        onGetQueryResultListener.onResult(103, "(设置)" + str,   true);
                    }
                } else {
                    if ( onGetQueryResultListener != null ) {
                        onGetQueryResultListener.onResult(103,"(配置)" + str,   false);
                    }
                }
            }

            @Override
            public void onFailure(String result, int index) {
                if ( onGetQueryResultListener != null ) {
                    onGetQueryResultListener.onResult(103, result,  false);
                }
                Logger.i( result);
            }
        });
    }

    /**
     * Turns the codec XML into a readable summary. Each entry with stream "1" adds "主码流" plus its
     * state, and each entry with stream "2" adds "；子码流" plus its state; other stream values add
     * nothing. For example, entries (stream 1, enable 1) and (stream 2, enable 0) give
     * "主码流打开；子码流关闭". An empty entry list gives "".
     */
    private static  String parseCodecData(String data) {
        XStream xStream = new XStream();
        // NONE clears every permission first, and each later call adds a group back: null,
        // primitives, String, any Collection type, and classes in CodecEntity's package and its
        // subpackages. A type outside these makes fromXML throw.
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.allowTypes(new Class[]{String.class});
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypesByWildcard(new String[]{CodecEntity.class.getPackage().getName() + ".**"});
        // Registers the annotations on CodecEntity so that the reply's element names map onto its
        // fields.
        xStream.processAnnotations(CodecEntity.class);
        CodecEntity codecEntity = (CodecEntity) xStream.fromXML(data);
        String msg = "";
        for (int i = 0; i < codecEntity.getCodecStatusEntities().size(); i++) {
            // Only an enable value of exactly "1" counts as on; anything else is shown as off.
            String status = "1".equals(codecEntity.getCodecStatusEntities().get(i).getEnable()) ?  "打开" : "关闭";
            if ("1".equals(codecEntity.getCodecStatusEntities().get(i).getStream())) {
                msg += "主码流" + status;
            }
            if ("2".equals(codecEntity.getCodecStatusEntities().get(i).getStream())) {
                msg += "；子码流" +  status;
            }
        }
        return msg ;
    }

    /**
     *  查询或设置监控视频编解码配置
     * @param index
     */
    public static void setVideoEncoder(String address, int index, boolean isSet) {
        /*
         * encode_mode=H264&resolution=640X360&framerate=25&govlength=100&bitrate=500&bitrate_control=VBR
         * */
        String url = isSet ?"http://" + address +
                "/cgi-bin/videoencoder/stream2?encode_mode=H264&resolution=640X360&framerate=25&govlength=100&bitrate=500&bitrate_control=VBR&" + login()
                : "http://" + address +
                "/cgi-bin/videoencoder/stream2?" + login();
        // With isSet, stream2 is set to H264, 640X360, 25 fps, GOP 100 and 500 kbps VBR; otherwise
        // the current stream2 settings are only read back.
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                // Removes this one element, with its exact double space, before parsing; if the
                // camera sends it with other spacing, it stays in the text handed to the parser.
                String data = result.replace("<AdvanceEncodeConfig  EncodeProfile=\"0\" />", "");
                VideoEncoderEntity videoEncoderEntity = XmlUtil.parseFromXml(VideoEncoderEntity.class, data);
                // Reads stream2 of the parsed entity directly, so the reply must contain that
                // section.
                Logger.i("【Monitor】" + address + " 视频编解码配置：" + videoEncoderEntity.stream2.toString());
                if (isSet) {
                    if ( onGetQueryResultListener != null ) {
                        onGetQueryResultListener.onResult(105, "(设置)" + videoEncoderEntity.stream2.toString(), true);
                    }
                } else {
                    if ( onGetQueryResultListener != null ) {
                        onGetQueryResultListener.onResult(105,"(配置)" + videoEncoderEntity.stream2.toString(), false);
                    }
                }
            }

            @Override
            public void onFailure(String result, int index) {
                if ( onGetQueryResultListener != null ) {
                    onGetQueryResultListener.onResult(105, result,  false);
                }
                Logger.i( result);
            }
        });
    }

    /**
     * Two-step reboot: the first request fetches a uid with the login, and the second sends reboot
     * with that uid in place of the login. The second request has a null listener, so its outcome
     * is not seen here.
     */
    public static void rebootX(String address, int index) {
        String url = "http://" + address + "/cgi-bin/getuid?" + login();
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                Logger.e("result:" + result);
                // 重启逻辑
                String uid = getId(result);
                // getId returns an empty string when no uid element is found, and can return null
                // when the uid element is empty; both cases stop here.
                if (uid != null && !uid.isEmpty()) {
                    String resUrl = "http://" + address + "/cgi-bin/reboot?uid=" + uid;
                    LanHttpUtil.getLanHttpUtil().getForAsync(resUrl, position, null);
                } else {
                    Logger.e("获取摄像头uid错误");
                }
            }

            @Override
            public void onFailure(String result, int index) {
                Logger.e(result);
            }
        });
    }

    /**
     * 设置视频编码配置
     *
     * @param ipAddress 监控地址
     * @param stream    0: stream1，其他: stream2
     * @param option    0:1080P 15帧每秒 2000kbps   1:720P 15帧每秒 1500kbps   其他:640X360 25帧每秒 300kbps
     * @param index     index
     */
    public static void setVideoEnCodingConfig(String ipAddress, final int stream, final int option, final int index) {
        // Uses the same uid handshake as rebootX, then sends an encoder setting built from stream
        // and option.
        String url = "http://" + ipAddress + "/cgi-bin/getuid?" + login();
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                Logger.e("result:" + result);
                // 配置逻辑
                String uid = getId(result);
                if (uid != null && !uid.isEmpty()) {
                    // stream 0 selects stream1; every other value selects stream2.
                    String streamType = stream == 0 ? "stream1" : "stream2";
                    String resolution = "";
                    int framerate = 15;
                    int govLength = 50;
                    int bitrate = 500;
                    // Each branch overwrites all three defaults. For example, option 1 gives 720P,
                    // 15 fps, GOP 30 and 1500 kbps, and any option other than 0 or 1 gives
                    // 640X360, 25 fps, GOP 50 and 300 kbps.
                    switch (option) {
                        case 0:
                            resolution = "1080P";
                            framerate = 15;
                            govLength = 30;
                            bitrate = 2000;
                            break;
                        case 1:
                            resolution = "720P";
                            framerate = 15;
                            govLength = 30;
                            bitrate = 1500;
                            break;
                        default:
                            resolution = "640X360";
                            framerate = 25;
                            govLength = 50;
                            bitrate = 300;
                            break;

                    }
                    // For example, stream 0 with option 0 builds
                    // videoencoder/stream1?encode_mode=H265&resolution=1080P&framerate=15&govlength=30&bitrate=2000&bitrate_control=CBR&uid=<uid>.
                    String resUrl = "http://" + ipAddress + "/cgi-bin/videoencoder/" + streamType +
                            "?encode_mode=H265&resolution=" + resolution +
                            "&framerate=" + framerate +
                            "&govlength=" + govLength +
                            "&bitrate=" + bitrate +
                            "&bitrate_control=CBR&uid=" + uid;
                    LanHttpUtil.getLanHttpUtil().getForAsync(resUrl, position, new LanHttpUtil.OnConnectLanListener() {
                        @Override
                        public void onSuccess(String result, int position) {
                            Logger.e("设置摄像头视频编码配置成功：" + result);
                        }

                        @Override
                        public void onFailure(String result, int index) {
                            Logger.e("设置摄像头视频编码配置失败：" + result);
                        }
                    });
                } else {
                    Logger.e("获取摄像头uid错误");
                }
            }

            @Override
            public void onFailure(String result, int index) {
                Logger.e(result);
            }
        });
    }

    /**
     * Local path of the last snapshot that snapshot2 downloaded; empty until one succeeds.
     */
    public static String getExternalImgPath() {
        return externalImgPath;
    }

    public static void snapshot2(String address, int stream, String orderNum, int index, String fileFlagName, OnGetSnapshotListener onGetSnapshotListener) {
        // http://192.168.2.119/cgi-bin/snapshot.cgi?stream=1&username=admin&password=123456
        String url = "http://" + address + "/cgi-bin/snapshot.cgi?stream=" + stream + "&" + login();
        // The download tag is "camera<index>&<index>" when no flag name is given, otherwise
        // "<flag>&<index>"; for example flag "door" with index 3 gives "door&3".
        String flagName = TextUtils.isEmpty(fileFlagName) ? "camera" + index + "&" + index : fileFlagName + "&" + index;
        LanHttpUtil.getLanHttpUtil().downLoadFile(url, "jpg", flagName, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                // The fallback "otherOrder" is used only in the object key; the database row below
                // keeps orderNum exactly as passed.
                String orderId = "";
                if (orderNum != null && !orderNum.isEmpty())
                    orderId = orderNum;
                else
                    orderId = "otherOrder";
                File file = new File(result);
                // A download that reports success but leaves no file returns without calling the
                // listener.
                if (!file.exists()) {
                    return;
                }
                externalImgPath = result;
                // Object key layout is poc_video/<device id>/<order>/picture/<original file name>;
                // the content uploaded under this key is the compressed WEBP file, while the key
                // keeps the original JPEG's name.
                String ossUploadPath = "poc_video/" + Constants.YYY_DEVICE_ID + "/" + orderId + "/picture/" + file.getName();
                // 上传拍摄图片至oss云服务器
                String imgUrl = OssUploadFile.getInstance().getRemoteUrl(ossUploadPath);
                String tempPath = Constants.POC_CAMERA_DIR + "/compress";
                FileUtil.createDir(tempPath);
                File resultFile = null;
                try {
                    // Scales the image to fit within 640x480 at quality 60, writes it as WEBP into
                    // the compress folder, and leaves the downloaded original in place.
                    resultFile = new Compressor(DeviceSetting.context)
                            .setMaxWidth(640)
                            .setMaxHeight(480)
                            .setQuality(60)
                            .setCompressFormat(Bitmap.CompressFormat.WEBP)
                            .setDestinationDirectoryPath(tempPath)
                            .compressToFile(new File(result));
                    //存入数据表
                    MonitorImgEntity monitorImgEntity = new MonitorImgEntity();
                    monitorImgEntity.setOrderId(orderNum);
                    monitorImgEntity.setMonitorAddress(address);
                    monitorImgEntity.setOssObjectKey(ossUploadPath);
                    monitorImgEntity.setImgLocalSavePath(resultFile.getAbsolutePath());
                    // Current millis plus the camera index, so that snapshots from different
                    // cameras taken in the same millisecond get different ids.
                    monitorImgEntity.setId(System.currentTimeMillis() + index);
                    // The row is written before the upload, so an upload that fails leaves a row
                    // that operation type 10 (uploadImgToMonitorImgDb) can retry later.
                    DataSourceOperator.getInstance().getMonitorImgDao().insertMonitorImgEntityToDb(monitorImgEntity);
                    if (onGetSnapshotListener != null) {
                        onGetSnapshotListener.onSuccess(result, imgUrl, position);
                    }
                    uploadMonitorImgByOss(resultFile.getAbsolutePath(), ossUploadPath, true);
                } catch (Exception e) {
                    Logger.i("【截图上传】 error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String result, int index) {
                Logger.e("【截图上传】截图失败，失败原因：" + result);
                if (onGetSnapshotListener != null) {
                    onGetSnapshotListener.onFailure(result);
                }
            }
        });
    }

    /**
     * Runs the same compress, record and upload steps as snapshot2 for a picture already on disk,
     * with a fixed monitor address, id offset 1 and 1 as the third listener argument.
     */
    public static void uploadSysCameraPicToOss(File file, String orderNum, OnGetSnapshotListener onGetSnapshotListener) {
        String ossUploadPath = "poc_video/" + Constants.YYY_DEVICE_ID + "/" + orderNum + "/picture/" + file.getName();
        // 上传拍摄图片至oss云服务器
        String imgUrl = OssUploadFile.getInstance().getRemoteUrl(ossUploadPath);
        String tempPath = Constants.POC_CAMERA_DIR + "/compress";
        FileUtil.createDir(tempPath);
        File resultFile = null;
        try {
            resultFile = new Compressor(DeviceSetting.context)
                    .setMaxWidth(640)
                    .setMaxHeight(480)
                    .setQuality(60)
                    .setCompressFormat(Bitmap.CompressFormat.WEBP)
                    .setDestinationDirectoryPath(tempPath)
                    .compressToFile(new File(file.getAbsolutePath()));
            //存入数据表
            MonitorImgEntity monitorImgEntity = new MonitorImgEntity();
            monitorImgEntity.setOrderId(orderNum);
            monitorImgEntity.setMonitorAddress("192.168.2.114");
            monitorImgEntity.setOssObjectKey(ossUploadPath);
            monitorImgEntity.setImgLocalSavePath(resultFile.getAbsolutePath());
            monitorImgEntity.setId(System.currentTimeMillis() + 1);
            DataSourceOperator.getInstance().getMonitorImgDao().insertMonitorImgEntityToDb(monitorImgEntity);
            if (onGetSnapshotListener != null) {
                onGetSnapshotListener.onSuccess(file.getAbsolutePath(), imgUrl, 1);
            }
            uploadMonitorImgByOss(resultFile.getAbsolutePath(), ossUploadPath, true);
        } catch (Exception e) {
            Logger.i("【截图上传】 error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void uploadMonitorImgByOss(String path, String ossUploadPath, boolean isDeleteFile) {
        // No progress callback is passed; only the completion callback below handles the row.
        OssUploadFile.getInstance().uploadFile(ossUploadPath, path, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
                Logger.i("【截图上传】" + OssUploadFile.getInstance().getRemoteUrl(ossUploadPath) + "上传成功");
                // On success the row is found by object key and deleted, and isDeleteFile is
                // passed to the DAO along with the key.
                DataSourceOperator.getInstance().getMonitorImgDao().
                        queryAndDeleteMonitorImgEntityFromDb(putObjectRequest.getObjectKey(), isDeleteFile);
            }

            @Override
            public void onFailure(PutObjectRequest putObjectRequest, ClientException clientException, ServiceException serviceException) {
                String errorMsg = "";
                if (clientException != null) {
                    errorMsg = clientException.getMessage();
                    Logger.i("【截图上传】上传失败  客户端错误：" + errorMsg);
                    // Client errors whose message contains one of these three phrases also delete
                    // the row, so that the upload is not retried; any other client error leaves
                    // the row unchanged for a later retry.
                    if (errorMsg.contains("directory")
                            || errorMsg.contains("Stream Closed")
                            || errorMsg.contains("The object key is invalid")) {
                        DataSourceOperator.getInstance().getMonitorImgDao().
                                queryAndDeleteMonitorImgEntityFromDb(putObjectRequest.getObjectKey(), isDeleteFile);
                    }
                    // Returning here means that client errors never reach the row update below.
                    return;
                } else if (serviceException != null) {
                    Logger.i("【截图上传】上传失败  服务器错误码：" + serviceException.getErrorCode() + " 服务器错误原因：" + serviceException.getMessage());
                    errorMsg = serviceException.getErrorCode() + "；" + serviceException.getMessage();
                }
                // Reached for server errors, with "code；message" stored on the row, and also when
                // both exceptions are null, in which case an empty message is stored.
                DataSourceOperator.getInstance().getMonitorImgDao().
                        queryAndUpdateMonitorImgEntityFromDb(putObjectRequest.getObjectKey(), errorMsg);
            }
        });
    }


    public static void snapshot3(int index, int stream, int orderIndex, String fileFlagName, OnGetSnapshotListener onGetSnapshotListener) {
        // http://192.168.2.119/cgi-bin/snapshot.cgi?stream=1&username=admin&password=123456
        String url = "http://" + Constants.monitoringIp[index] + "/cgi-bin/snapshot.cgi?stream=" + stream + "&" + login();
        // Logs the full URL, login included.
        Logger.i("【拍照路径】" + url);
        // The tag is "camera<index>&<orderIndex>" when no flag name is given, otherwise
        // "<flag><index>&<orderIndex>"; for example flag "x", index 2 and order index 5 give
        // "x2&5".
        String flagName = TextUtils.isEmpty(fileFlagName) ? "camera" + index + "&" + orderIndex : fileFlagName + index + "&" + orderIndex;
        LanHttpUtil.getLanHttpUtil().downLoadFile(url, "jpg", flagName, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                // Only downloads the image; the caller gets the path through onTempSave, and
                // compression and upload are left to the caller.
                File file = new File(result);
                if (!file.exists()) {
                    return;
                }
                if (onGetSnapshotListener != null) {
                    onGetSnapshotListener.onTempSave(result, position, index);
                }
            }

            @Override
            public void onFailure(String result, int index) {
                Logger.e("获取快照失败：" + result);
                if (onGetSnapshotListener != null) {
                    onGetSnapshotListener.onFailure("获取快照失败：" + result);
                }
            }
        });
    }

    /**
     *  获取 快照
     * @param index
     * @param savePath
     * @param onGetSnapshotListener
     */
    public static void snapshot(int index, String savePath, OnGetSnapshotListener onGetSnapshotListener) {
        // http://192.168.2.119/cgi-bin/snapshot.cgi?stream=1&username=admin&password=123456
        String url = "http://" + Constants.monitoringIp[index] +
                "/cgi-bin/snapshot.cgi?stream=" + 1 + "&" + login();
        // Always requests stream 1, and downloads to the caller's savePath through the
        // downLoadFile variant that takes a path instead of an extension and tag.
        Logger.i("【拍照路径】" + url);
        LanHttpUtil.getLanHttpUtil().downLoadFile(url, savePath, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                File file = new File(result);
                if (!file.exists()) {
                    return;
                }
                if (onGetSnapshotListener != null) {
                    onGetSnapshotListener.onTempSave(result, position, index);
                }
            }

            @Override
            public void onFailure(String result, int index) {
                Logger.e("获取快照失败：" + result);
                if (onGetSnapshotListener != null) {
                    onGetSnapshotListener.onFailure("获取快照失败：" + result);
                }
            }
        });
    }

    /**
     *  获取历史视频路径 并 进行 视频上传
     * @param index
     * @param orderId
     * @param curStartTime
     * @param curEndTime
     * @param onGetHistoryVideoPathsListener
     */
    public static void getHistoryVideoPaths(int index, int stream, String orderId, long curStartTime, long curEndTime, OnGetHistoryVideoPathsListener onGetHistoryVideoPathsListener) {
        // stream 值为1代表：主码流；值为2代表：子码流
        long videoTime = (curEndTime - curStartTime);
        // A span of zero or less is only logged; the query is still built and sent.
        if (videoTime <= 0) {
            Logger.i("查看视频时间不合法，视频时长小于等于0");
        }
        // A span of one minute or less starts the query one minute earlier; for example a 40 s
        // clip starting at 10:05:30 is searched from 10:04:30.
        Date beforeStartDate = (videoTime) <= 1000 * 60 ? new Date(curStartTime - 1000 * 60) : new Date(curStartTime);
        Date beforeEndDate = new Date(curEndTime);
        Calendar beforeStartCalendar = Calendar.getInstance();
        beforeStartCalendar.setTime(beforeStartDate);
        int year = beforeStartCalendar.get(Calendar.YEAR);
        int month = beforeStartCalendar.get(Calendar.MONTH) + 1;
        int day = beforeStartCalendar.get(Calendar.DAY_OF_MONTH);
        int startHour = beforeStartCalendar.get(Calendar.HOUR_OF_DAY);
        int startMin = beforeStartCalendar.get(Calendar.MINUTE);
        // The start minute is moved back to the earlier even minute, one or two minutes back.
        // Example: 10:04 becomes 10:02 and 10:05 becomes 10:04. A start at minute 0 or 1 is
        // carried into the previous hour.
        if (startMin % 2 == 0) {
            startMin -= 2;
        } else {
            startMin -= 1;
        }
        // Adds the difference in minutes instead of setting the field, so Calendar carries the
        // change across hour and day boundaries; for example 00:00 becomes 23:58 of the previous
        // day, and the date fields are read again below for that reason.
        beforeStartCalendar.add(Calendar.MINUTE, startMin - beforeStartCalendar.get(Calendar.MINUTE));
        year = beforeStartCalendar.get(Calendar.YEAR);
        month = beforeStartCalendar.get(Calendar.MONTH) + 1;
        day = beforeStartCalendar.get(Calendar.DAY_OF_MONTH);
        startHour = beforeStartCalendar.get(Calendar.HOUR_OF_DAY);
        startMin = beforeStartCalendar.get(Calendar.MINUTE);
        Calendar beforeEndCalendar = Calendar.getInstance();
        beforeEndCalendar.setTime(beforeEndDate);
        int endHour = beforeEndCalendar.get(Calendar.HOUR_OF_DAY);

        int endMin = beforeEndCalendar.get(Calendar.MINUTE);
        // Odd end minutes, and even ones with more than 30 seconds, are moved up one minute:
        // 10:07:10 gives 8, 10:08:45 gives 9, and 10:08:20 stays 8. The hour is not carried over,
        // so minute 59 with seconds past 30 is sent as 60.
        if (endMin % 2 == 1 || beforeEndCalendar.get(Calendar.SECOND) > 30) {
            endMin++;
        }

        // Year, month and day come only from the start, and the stream sent is the argument plus
        // one, so 0 asks for the main stream and 1 for the sub stream.
        String url = "http://" + Constants.monitoringIp[index] +
                "/cgi-bin/get_record_query?year=" + year +
                "&month=" + month +
                "&day=" + day +
                "&stream=" + (stream + 1) +
                "&start_hour=" + startHour +
                "&start_min=" + startMin +
                "&start_sec=" + 0 +
                "&end_hour=" + endHour +
                "&end_min=" + endMin +
                "&end_sec=" + 0 +
                "&" + login();
        Logger.i("【视频上传】 url: " + url);

        // Created once per call and reused by that call's callback; its URLs are copied into the
        // shared videoLanPaths.
        List<String> subVideoLanPaths = new ArrayList<>();
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                // Several cameras can reply at once, so the counter, the shared list and the start
                // of the download are done under one lock.
                synchronized (object) {
                    indexCheckCount++;
                    parseUrlToDownload(result, subVideoLanPaths, Constants.monitoringIp[position]);
                    videoLanPaths.addAll(subVideoLanPaths);
                    // The round ends when the number of replies reaches the size of cameraIndexes,
                    // which assumes one query per camera. For example, with three cameras, two
                    // successes and one failure, the third reply to arrive ends the round.
                    if (indexCheckCount >= cameraIndexes.size()) {
                        indexCheckCount = 0;
                        // 服务器id不为空时，回调查询到的视频数量
                        if ( onGetVideoCheckStatus != null && serverId != null ) {
                            // The count includes the URLs of every camera gathered so far in this
                            // round and is sent before the download starts.
                            onGetVideoCheckStatus.onVideoCount( videoId, serverId, videoLanPaths.size());
                        }
                        // No snapshot listener is passed, so the download listener chooses what to
                        // do from orderId alone.
                        handleFileDownload(videoLanPaths, orderId, null);
                    }
                }
            }

            @Override
            public void onFailure(String result, int location) {
                indexCheckCount++;
                // For orders whose id contains "KD", each failing camera reports a count of -1, as
                // long as serverId is set.
                if (orderId.contains("KD")) {
                    // 服务器id不为空时，回调 -1 表示视频获取失败
                    if ( onGetVideoCheckStatus != null && serverId != null) {
                        onGetVideoCheckStatus.onVideoCount( videoId, serverId, -1);
                    }
                }
                // If every camera failed and nothing was collected, no download starts;
                // indexCheckCount is reset for the next round.
                if (indexCheckCount >= cameraIndexes.size()) {
                    // Counted the same way as on success, so a round still ends after the last
                    // reply even when that reply is a failure.
                    indexCheckCount = 0;
                    if (videoLanPaths.size() > 0) {
                        handleFileDownload(videoLanPaths, orderId, null);
                    }
                }
                Logger.e("查询ip为：" + Constants.monitoringIp[location] + ",历史视频获取失败" + result);
                // Only failures reach this listener; successful rounds go to handleFileDownload
                // instead.
                if (onGetHistoryVideoPathsListener != null)
                    onGetHistoryVideoPathsListener.onFailure("历史视频获取失败：" + result);
            }
        });
    }

    /**
     *  获取历史视频路径 并 进行 视频上传
     * @param index
     * @param orderId
     * @param curStartTime
     * @param curEndTime
     * @param onGetHistoryVideoPathsListener
     */
    public static void getHistoryVideoPaths2(int index, int stream, String orderId, long curStartTime, long curEndTime, OnGetHistoryVideoPathsListener onGetHistoryVideoPathsListener) {
        // stream 值为1代表：主码流；值为2代表：子码流
        Date beforeStartDate = new Date(curStartTime);
        // Builds the window without even-minute alignment: the start minute moves back one if it
        // has any seconds, and the end minute moves forward one if it has more than 5 seconds. For
        // example 10:15:20 to 10:20:07 becomes 10:14 to 10:21. Minute 0 with seconds gives start
        // minute -1.
        Date beforeEndDate = new Date(curEndTime);
        Calendar beforeStartCalendar = Calendar.getInstance();
        beforeStartCalendar.setTime(beforeStartDate);
        int year = beforeStartCalendar.get(Calendar.YEAR);
        int month = beforeStartCalendar.get(Calendar.MONTH) + 1;
        int day = beforeStartCalendar.get(Calendar.DAY_OF_MONTH);
        int startHour = beforeStartCalendar.get(Calendar.HOUR_OF_DAY);
        int startMin = beforeStartCalendar.get(Calendar.SECOND) > 0 ?
                beforeStartCalendar.get(Calendar.MINUTE) - 1 : beforeStartCalendar.get(Calendar.MINUTE);
        Calendar beforeEndCalendar = Calendar.getInstance();
        beforeEndCalendar.setTime(beforeEndDate);
        int endHour = beforeEndCalendar.get(Calendar.HOUR_OF_DAY);
        int endMin = beforeEndCalendar.get(Calendar.SECOND) > 5 ?
                beforeEndCalendar.get(Calendar.MINUTE) + 1 : beforeEndCalendar.get(Calendar.MINUTE);
        String url = "http://" + Constants.monitoringIp[index] +
                "/cgi-bin/get_record_query?year=" + year +
                "&month=" + month +
                "&day=" + day +
                "&stream=" + (stream + 1) +
                "&start_hour=" + startHour +
                "&start_min=" + startMin +
                "&start_sec=" + 0 +
                "&end_hour=" + endHour +
                "&end_min=" + endMin +
                "&end_sec=" + 0 +
                "&" + login();
        // The log prints the raw minutes and seconds of both ends, not the adjusted minutes sent
        // in the URL.
        Logger.e("查询ip为：" + Constants.monitoringIp[index] +
                "的历史视频，开始时间为：" + year + "年" + month + "月" +
                day + "日" + startHour + "时" + beforeStartCalendar.get(Calendar.MINUTE) + "分" + beforeStartCalendar.get(Calendar.SECOND) + "秒，" +
                "结束时间为：" + endHour + "点" + beforeEndCalendar.get(Calendar.MINUTE) + "分" + beforeEndCalendar.get(Calendar.SECOND) + "秒");

        List<String> subVideoLanPaths = new ArrayList<>();
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                synchronized (object) {
                    indexCheckCount++;
                    parseUrlToDownload(result, subVideoLanPaths, Constants.monitoringIp[position]);
                    videoLanPaths.addAll(subVideoLanPaths);
                    // This variant expects twice as many replies as there are cameras before it
                    // starts the download, for example six replies for three cameras.
                    if (indexCheckCount >= cameraIndexes.size() * 2) {
                        indexCheckCount = 0;
                        handleFileDownload(videoLanPaths, orderId, null);
                    }
                }
            }

            @Override
            public void onFailure(String result, int location) {
                indexCheckCount++;
                if (indexCheckCount >= cameraIndexes.size() * 2) {
                    indexCheckCount = 0;
                    if (videoLanPaths.size() > 0) {
                        handleFileDownload(videoLanPaths, orderId, null);
                    }
                }
                Logger.e("查询ip为：" + Constants.monitoringIp[location] + ",历史视频获取失败" + result);
                if (onGetHistoryVideoPathsListener != null)
                    onGetHistoryVideoPathsListener.onFailure("历史视频获取失败：" + result);
            }
        });
    }

    /**
     *  获取历史视频路径并下载，无订单号
     * @param index
     * @param curStartTime
     * @param curEndTime
     * @param onGetSnapshotListener
     */
    public static void getHistoryVideoPathsKD(int index, long curStartTime, long curEndTime, OnGetSnapshotListener onGetSnapshotListener) {
        // stream 值为1代表：主码流；值为2代表：子码流
        Date beforeStartDate = new Date(curStartTime);
        // Uses the same window rules as the previous method but always asks for stream 2. It has
        // no reply counter: each reply starts a download of whatever has been gathered so far.
        Date beforeEndDate = new Date(curEndTime);
        Calendar beforeStartCalendar = Calendar.getInstance();
        beforeStartCalendar.setTime(beforeStartDate);
        int year = beforeStartCalendar.get(Calendar.YEAR);
        int month = beforeStartCalendar.get(Calendar.MONTH) + 1;
        int day = beforeStartCalendar.get(Calendar.DAY_OF_MONTH);
        int startHour = beforeStartCalendar.get(Calendar.HOUR_OF_DAY);
        int startMin = beforeStartCalendar.get(Calendar.SECOND) > 0 ?
                beforeStartCalendar.get(Calendar.MINUTE) - 1 : beforeStartCalendar.get(Calendar.MINUTE);
        Calendar beforeEndCalendar = Calendar.getInstance();
        beforeEndCalendar.setTime(beforeEndDate);
        int endHour = beforeEndCalendar.get(Calendar.HOUR_OF_DAY);
        int endMin = beforeEndCalendar.get(Calendar.SECOND) > 5 ?
                beforeEndCalendar.get(Calendar.MINUTE) + 1 : beforeEndCalendar.get(Calendar.MINUTE);
        String url = "http://" + Constants.monitoringIp[index] +
                "/cgi-bin/get_record_query?year=" + year +
                "&month=" + month +
                "&day=" + day +
                "&stream=2" +
                "&start_hour=" + startHour +
                "&start_min=" + startMin +
                "&start_sec=0" +
                "&end_hour=" + endHour +
                "&end_min=" + endMin +
                "&end_sec=0" +
                "&" + login();
        Logger.e("查询ip为：" + Constants.monitoringIp[index] +
                "的历史视频，开始时间为：" + year + "年" + month + "月" +
                day + "日" + startHour + "时" + beforeStartCalendar.get(Calendar.MINUTE) + "分" + beforeStartCalendar.get(Calendar.SECOND) + "秒，" +
                "结束时间为：" + endHour + "点" + beforeEndCalendar.get(Calendar.MINUTE) + "分" + beforeEndCalendar.get(Calendar.SECOND) + "秒");

        List<String> subVideoLanPaths = new ArrayList<>();
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                synchronized (object) {
                    parseUrlToDownload(result, subVideoLanPaths, Constants.monitoringIp[position]);
                    videoLanPaths.addAll(subVideoLanPaths);
                    // orderId is null and the snapshot listener is passed, so the first file that
                    // finishes in this batch is reported through onTempSave.
                    handleFileDownload(videoLanPaths, null, onGetSnapshotListener);
                }
            }

            @Override
            public void onFailure(String result, int location) {
                // A failure still starts a download of whatever is already in videoLanPaths, with
                // no listener; an empty list gives a batch with no tasks.
                handleFileDownload(videoLanPaths, null,null);
                Logger.e("查询ip为：" + Constants.monitoringIp[location] + ",历史视频获取失败" + result);
                if (onGetSnapshotListener != null)
                    onGetSnapshotListener.onFailure("历史视频获取失败：" + result);
            }
        });
    }

    private static void parseUrlToDownload(String result, List<String> fileDownPaths,String ipAddress) {
        Logger.e("getHistoryVideoPaths.onSuccess:" + result);
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(result.getBytes());
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(inputStream, "utf-8");
            // 获取当前事件的类型
            int eventType = xmlPullParser.getEventType();
            // 获取解析xml是否结束 和END_DOCUMENT比较
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // 获取当前解析节点的名称
                String name = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:// 开启读取解析 xml
                        break;
                    case XmlPullParser.START_TAG://开启读取 标签
                        // 判断名称是否为items
                        if (name.equals("items")) {
                            // The first attribute must hold the path; if the camera writes another
                            // attribute first, that value ends up in the URL.
                            String msg = "http://" + ipAddress + "/playback" + xmlPullParser.getAttributeValue(0);
                            fileDownPaths.add(msg);
                        }
                        break;
                }
                // 获取下一个事件类型
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error is only printed; URLs found before the error stay in the list.
            e.printStackTrace();
        }
        Logger.e("查询ip为：" + ipAddress + ",有" + fileDownPaths.size() + "个历史视频");
    }

    /**
     *  查询指定时间所在小时内的历史视频
     * @param ip
     * @param index
     * @param stream  数字0，表主码流 ；数字1，表子码流
     * @param beforeDateStr
     */
    public static void getHistoryVideoPaths2(String ip, int index, int stream, String beforeDateStr, OnGetHistoryVideoPathsListener2 onGetHistoryVideoPathsListener2) {
        // stream 值为1代表：主码流；值为2代表：子码流
        long curStartTime = DateUtil.strToDate(beforeDateStr).getTime();

        // Queries the whole hour that contains the given time, minutes 0 to 59; seconds and
        // minutes of the input are dropped.
        Date beforeStartDate = new Date(curStartTime);
        Calendar beforeStartCalendar = Calendar.getInstance();
        beforeStartCalendar.setTime(beforeStartDate);
        int year = beforeStartCalendar.get(Calendar.YEAR);
        int month = beforeStartCalendar.get(Calendar.MONTH) + 1;
        int day = beforeStartCalendar.get(Calendar.DAY_OF_MONTH);
        int startHour = beforeStartCalendar.get(Calendar.HOUR_OF_DAY);
        // 舍弃时间单位分钟以下的
        String url = "http://" + ip +
                "/cgi-bin/get_record_query?year=" + year +
                "&month=" + month +
                "&day=" + day +
                "&stream=" + (stream + 1) +
                "&start_hour=" + startHour +
                "&start_min=" + 0 +
                "&end_hour=" + startHour +
                "&end_min=" + 59 +
                "&" + login();

        // 若为0点，则查询0点0分到1点0分的数据
        if (startHour == 0) {
            // For hour 0 the range runs from 0:00 to 1:00 instead of 0:00 to 0:59.
            url = "http://" + ip +
                    "/cgi-bin/get_record_query?year=" + year +
                    "&month=" + month +
                    "&day=" + day +
                    "&stream=" + (stream + 1) +
                    "&start_hour=" + startHour +
                    "&start_min=" + 0 +
                    "&end_hour=" + 1 +
                    "&end_min=" + 0 +
                    "&" + login();
        }
        Logger.e(url);
        Logger.e("查询ip为：" + ip +
                "的历史视频，开始时间为：" + year + "年" + month + "月" +
                day + "日" + startHour + "点0分0秒，" +
                "结束时间为：" + (startHour + 1) + "点0分0");
        LanHttpUtil.getLanHttpUtil().getForAsync(url, index, new LanHttpUtil.OnConnectLanListener() {
            @Override
            public void onSuccess(String result, int position) {
                Logger.e("getHistoryVideoPaths.onSuccess:" + result);
                // A local list that hides the static field of the same name; these URLs go
                // straight to the listener and are never added to the shared list or downloaded
                // here.
                ArrayList<String> videoLanPaths = new ArrayList<>();
                try {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(result.getBytes());
                    XmlPullParser xmlPullParser = Xml.newPullParser();
                    xmlPullParser.setInput(inputStream, "utf-8");
                    // 获取当前事件的类型
                    int eventType = xmlPullParser.getEventType();
                    // 获取解析xml是否结束 和END_DOCUMENT比较
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // 获取当前解析节点的名称
                        String name = xmlPullParser.getName();
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:// 开启读取解析 xml
                                break;
                            case XmlPullParser.START_TAG://开启读取 标签
                                // 判断名称是否为items
                                if (name.equals("items")) {
                                    // Built the same way as in parseUrlToDownload, from the first
                                    // attribute of each items tag.
                                    String msg = "http://" + ip + "/playback" + xmlPullParser.getAttributeValue(0);
                                    videoLanPaths.add(msg);
                                }
                                break;
                        }
                        // 获取下一个事件类型
                        eventType = xmlPullParser.next();
                    }
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                }
                Logger.e("【视频监控】查询ip为：" + ip + ",有" + videoLanPaths.size() + "个历史视频");
                // onSuccess is called with no null check, so a listener is required whenever this
                // query succeeds.
                onGetHistoryVideoPathsListener2.onSuccess(videoLanPaths);
            }

            @Override
            public void onFailure(String result, int location) {
                Logger.e("【视频监控】查询ip为：" + ip + ",历史视频获取失败" + result);
                if (onGetHistoryVideoPathsListener2 != null)
                    onGetHistoryVideoPathsListener2.onFailure("历史视频获取失败：" + result);
            }
        });
    }

    /**
     *  下载监控视频文件：有订单号时上传或回调下载结果，无订单号时回调第一个下载完成的文件
     * @param videoLanPaths
     * @param orderId
     * @param onGetSnapshotListener
     */
    public static void handleFileDownload(List<String> videoLanPaths, String orderId, OnGetSnapshotListener onGetSnapshotListener) {
        // 下载
        FileDownloader.getImpl().clearAllTaskData();
        // Starts a new download batch. It clears the downloader's stored task data, resets every
        // batch counter and creates a new listener, so callbacks still arriving from the previous
        // batch fail the listener check. It then builds one task per playback URL, records the
        // file names, reports them for ordinary orders, cancels any running OSS uploads, empties
        // the given list and starts all tasks in parallel.
        stepIndex = 0;
        finalCounts = 0;
        haveUploadVideo = 0;
        failDownloadCount = 0;
        successDownloadCount = 0;
        fileDownloadListener = createListener(orderId, onGetSnapshotListener);
        List<BaseDownloadTask> downloadTasks = new ArrayList<>();
        // Both arrays are sized from the full URL list, so an entry skipped below leaves a null
        // slot at the end.
        fileUploadProgressS = new int[videoLanPaths.size()];
        videoFileNames = new String[videoLanPaths.size()];
        JsonArray fileNameJsonArr = new JsonArray();
        int counts = 0;
        for (String videoPath : videoLanPaths) {
            String[] videoNameSplit = videoPath.split("/");
            if (videoNameSplit.length <= 2) continue;
            // Takes the fourth dot-separated field of the host and subtracts 113: 115 gives box2,
            // while 113 gives camera1 and 112 gives camera0. A host whose fourth field is not a
            // number makes parseInt throw out of this method.
            int boxIndex = Integer.parseInt(videoNameSplit[2].split("\\.")[3]) - 113;
            String videoName;
            if (boxIndex > 0) {
                // The last two path segments are joined with no separator, so ".../d/f.mp4"
                // becomes "box2_df.mp4".
                videoName = "box" + boxIndex + "_" + videoNameSplit[videoNameSplit.length - 2] + videoNameSplit[videoNameSplit.length - 1];
            } else {
                int cameraIndex = boxIndex + 1;
                videoName = "camera" + cameraIndex + "_" + videoNameSplit[videoNameSplit.length - 2] + videoNameSplit[videoNameSplit.length - 1];
            }
            videoFileNames[counts] = videoName;
            fileNameJsonArr.add(videoName);
            Logger.i("【视频下载】 视频文件名列表添加：" + videoFileNames[counts]);
            BaseDownloadTask baseDownloadTask = FileDownloader.getImpl().create(videoPath)
                    .setPath(Constants.POC_CAMERA_DIR + File.separator + videoName, false);
            // The tag is the task's 1-based position among the tasks actually created.
            downloadTasks.add(baseDownloadTask.setTag(++counts));
        }
        // Counts every URL, including skipped ones; upload callbacks compare their count against
        // this value.
        totalCounts = videoLanPaths.size();
        Logger.i("【视频上传】本次共计" + totalCounts + "条视频");
        // Orders that are not null and contain no "KD" send their file-name list to the server
        // before the downloads begin.
        if (orderId != null && !orderId.contains("KD"))
            HttpMethods.getInstance().reportUploadFileInfo(orderId, fileNameJsonArr.toString());
        OssUploadFile.getInstance().cancelExistTask();
        // Clears the caller's list, which is the shared videoLanPaths when called from the history
        // queries, so the next round starts empty; this must come after the tasks are built from
        // it.
        videoLanPaths.clear();
        FileUtil.createDir(Constants.POC_CAMERA_DIR);
        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(fileDownloadListener);
        queueSet.disableCallbackProgressTimes(); // 不回调每个任务的 progress，只关心每个任务的状态
        // Each task is retried once after an error before error is reported to the listener.
        queueSet.setAutoRetryTimes(1);// 出错自动重试次数
        queueSet.downloadTogether(downloadTasks);
        queueSet.start();
    }

    /**
     * Walks the whole document, so if there are several uid elements the last one wins. The text
     * is read from the event after the start tag, which gives null for an empty element. A missing
     * tag or a parse error returns the initial empty string.
     */
    public static String getId(String result) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(result.getBytes());
        XmlPullParser xmlPullParser = Xml.newPullParser();
        String uid = "";
        try {
            xmlPullParser.setInput(inputStream, "utf-8");

            //获取当前事件的类型
            int eventType = xmlPullParser.getEventType();
            //获取解析xml是否结束 和END_DOCUMENT比较
            while (eventType != XmlPullParser.END_DOCUMENT) {
                //获取当前解析节点的名称
                String name = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT://开启读取解析 xml
                        break;
                    case XmlPullParser.START_TAG://开启读取 标签
                        //判断名称是否为uid
                        if (name.equals("uid")) {
                            xmlPullParser.next();
                            uid = xmlPullParser.getText();
                        }
                        break;
                }
                //获取下一个事件类型
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return uid;
    }

    public static boolean getCameraConnectState(int index) {
        // With the video feature off in Constants, every camera is reported as disconnected.
        if (Constants.CONFIG_POC_VIDEO == false) {
            return false;
        }
        // Out-of-range indexes, negative ones included, read as disconnected instead of throwing.
        if (index < 0 || index >= Constants.carmeraState.length) {
            return false;
        } else {
            return Constants.carmeraState[index];
        }
    }

    public static void setCameraConnectState(int index, boolean connect) {
        // Out-of-range indexes are ignored, so the state array is never resized or written outside
        // its bounds.
        if (index < 0 || index >= Constants.carmeraState.length) {
        } else {
            Constants.carmeraState[index] = connect;
        }
    }

    /**
     * Builds the listener for one batch; it captures orderId and the snapshot listener, so each
     * batch handles its files in its own way.
     */
    private static FileDownloadListener createListener(String orderId, OnGetSnapshotListener onGetSnapshotListener) {
        return new FileDownloadListener() {
            @Override
            protected void completed(BaseDownloadTask task) {
                // Compares identity with the current batch's listener, so events from tasks of an
                // earlier batch are dropped.
                if (task.getListener() != fileDownloadListener) {
                    return;
                }
                finalCounts++;
                Logger.i("第" + finalCounts + "条视频下载成功：" + task.getTargetFilePath());
                // Routes each finished file: "KD" orders hand the file to onGetVideoCheckStatus,
                // other orders upload it, and batches with no order only notify the snapshot
                // listener.
                if (!TextUtils.isEmpty(orderId)) {
                    if (orderId.contains("KD")) {
                        // KD order ids must contain "-" with the id after it; for example "KD-123"
                        // passes "123". An id without "-" makes split[1] throw.
                        String[] split = orderId.split("-");
                        String kdOrderId = split[1];
                        Logger.i("【KD Video】 视频等待上传... " + kdOrderId);
                        if (onGetVideoCheckStatus != null) {
                            onGetVideoCheckStatus.onVideoDownloadSuccess(new File(task.getTargetFilePath()), kdOrderId, serverId);
                        }
                    } else {
                        uploadFileToCloud(task.getFilename(), task.getTargetFilePath(), orderId);
                    }
                } else if (onGetSnapshotListener != null) {
                    // Only the first completion of the batch is reported, as onTempSave(path, 1,
                    // 0).
                    if (finalCounts == 1) {
                        onGetSnapshotListener.onTempSave(task.getTargetFilePath(), 1, 0);
                    }
                }
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                if (task.getListener() != fileDownloadListener) {
                    return;
                }
                // Shares the same counter as completions; it is used only in log text.
                finalCounts++;
                Logger.e("第" + finalCounts + "条视频下载出错：" + e.getMessage());
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {
            }

            @Override
            protected boolean isInvalid() {
                // Returning false keeps the listener active for every callback the downloader
                // delivers.
                return false;
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (task.getListener() != fileDownloadListener) {
                    return;
                }
                finalCounts++;
                Logger.e("第" + finalCounts + "条视频下载停止：" + task.getUrl());
            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                super.connected(task, etag, isContinue, soFarBytes, totalBytes);
            }

            @Override
            protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                super.retry(task, ex, retryingTimes, soFarBytes);
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                if (task.getListener() != fileDownloadListener) {
                    return;
                }
                // FileDownloader calls warn when a task with the same id is already pending or
                // running, for example when the same URL is queued twice; it is counted like an
                // error.
                finalCounts++;
                Logger.e("第" + finalCounts + "条视频下载出错：" + task.getUrl());
            }
        };
    }

    /**
     *  文件上传
     * @param fileName
     * @param filePath
     * @param orderId
     */
    private static void uploadFileToCloud(String fileName, String filePath, String orderId) {
        String ossObjectPath = "poc_video/" + Constants.YYY_DEVICE_ID + "/" + orderId + "/video/" + fileName;
        // Turns byte progress into a whole percentage: the ratio is rounded to two decimals
        // HALF_DOWN, then multiplied by 100. For example 1234 of 5000 is 0.2468, which rounds to
        // 0.25 and gives 25.
        OssUploadFile.getInstance().uploadFile(ossObjectPath, filePath, (request, currentSize, totalSize) -> {
            String uploadedFileName = request.getUploadFilePath();
            uploadedFileName = uploadedFileName.substring(uploadedFileName.lastIndexOf("/") + 1);
            int currentIndex = 0;
            int result = (int) (CalcUtil.divide(currentSize, (double) totalSize, 2, RoundingMode.HALF_DOWN) * 100);
            // Only multiples of 5 go any further, which limits reports to at most 21 distinct
            // values per file.
            if (result % 5 != 0) return;
            for (String videoFileName : videoFileNames) {
                // The matching slot blocks a repeat of the same percentage; a name that is not in
                // the list is still reported, with no duplicate check.
                if (videoFileName.equals(uploadedFileName)) {
                    if (result == fileUploadProgressS[currentIndex]) return;
                    fileUploadProgressS[currentIndex] = result;
                    break;
                }
                currentIndex++;
            }
            // The throttle applies after the duplicate check, so a dropped value is still recorded
            // as the file's last percentage.
            if (!isFastUploadProgress(result)) {
                HttpMethods.getInstance().reportUploadProgress(orderId, uploadedFileName, result);
                Logger.i("【视频上传】 " + request.getUploadFilePath().substring(request.getUploadFilePath().lastIndexOf("/")) + "  progress: " + result);
            }
        }, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
                // haveUploadVideo counts both outcomes, and successDownloadCount and
                // failDownloadCount split them; the summary is logged only when the total equals
                // the batch size.
                haveUploadVideo++;
                successDownloadCount++;
                Logger.i("【视频上传】第" + haveUploadVideo + "条上传成功：" + OssUploadFile.getInstance().getRemoteUrl(ossObjectPath));
                if (haveUploadVideo == totalCounts) {
                    Logger.i("【视频上传】 总共" + haveUploadVideo + "条视频全部上传完成 " + successDownloadCount + "条视频上传成功 " + failDownloadCount + "条视频上传错误");
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                haveUploadVideo++;
                failDownloadCount++;
                if (clientException != null) {
                    Logger.i("【视频上传】第" + haveUploadVideo + "条上传失败 客户端错误：" + clientException.getMessage());
                }
                if (serviceException != null) {
                    Logger.i("【视频上传】第" + haveUploadVideo + "条上传失败 服务器错误码：" + serviceException.getErrorCode() + " 服务器错误原因：" + serviceException.getMessage());
                }
                if (haveUploadVideo == totalCounts) {
                    Logger.i("【视频上传】 总共" + haveUploadVideo + "条视频全部上传完成 " + successDownloadCount + "条视频上传成功 " + failDownloadCount + "条视频上传错误");
                }
            }
        });
    }

    /**
     * Time of the last progress report sent to the server, shared by all files, so the throttle
     * applies across every upload, not per file.
     */
    static long lastTimeMillis = 0;

    /**
     *  距上次上报不足1000ms且进度未到100时返回true
     * @param result
     * @return
     */
    private static boolean isFastUploadProgress(int result) {
        // Returns true, meaning skip, when less than 1000 ms have passed and the value is not 100.
        // For example, a report at 0 ms and another file reaching 30 at 400 ms drops the second;
        // one at 1200 ms is sent. A value of 100 is always sent and restarts the clock.
        long currentTimeMillis = System.currentTimeMillis();
        if ((currentTimeMillis - lastTimeMillis) < 1000 && result != 100) {
            return true;
        }
        lastTimeMillis = currentTimeMillis;
        return false;
    }

    /**
     *  根据操作类型，对指定相机执行相应操作
     * @param operateType
     * @param cameraIndex
     */
    public static void checkMonitorByIndex(int operateType, int cameraIndex, String msg) {
        // Each operation code is tested separately and the codes differ, so one call runs at most
        // one operation; codes outside 0 to 10 do nothing. msg is read only by code 6, as the
        // firmware URL, and codes 6 and 10 ignore cameraIndex.
        if (operateType == 0) {
            execGetDevStatus(cameraIndex);
        }
        if (operateType == 1) {
            execGetDevInfo(cameraIndex);
        }
        if (operateType == 2) {
            execReboot(cameraIndex);
        }
        if (operateType == 3) {
            execSetDevCodec(cameraIndex);
        }
        if (operateType == 4) {
            // 查询 stream2 视频编解码配置
            execQueryVideoEncoder(cameraIndex, false);
        }
        if (operateType == 5) {
            // 设置 stream2 视频编解码配置
            execQueryVideoEncoder(cameraIndex, true);
        }
        if (operateType == 6) {
            // 更新摄像头固件
            downloadFirmwareToUpdate(msg);
        }
        if (operateType == 7) {
            execFactoryReset(cameraIndex);
        }
        if (operateType == 8) {
            execSetScheduleStorage(cameraIndex);
        }
        if (operateType == 9) {
            initMonitorConfig(cameraIndex);
        }
        if (operateType == 10) {
            uploadImgToMonitorImgDb();
        }
    }

    private static void uploadImgToMonitorImgDb() {
        // Retries every stored image row; the upload callback then deletes or updates each row by
        // its object key.
        List<MonitorImgEntity> monitorImgEntities = DataSourceOperator.getInstance().getMonitorImgDao().queryMonitorImgEntityFormDb();
        for (MonitorImgEntity monitorImgEntity : monitorImgEntities) {
            uploadMonitorImgByOss(monitorImgEntity.getImgLocalSavePath(),
                    monitorImgEntity.getOssObjectKey(), true);
        }
    }

    private static void initMonitorConfig(int cameraIndex) {
        // -1 applies the initial configuration to every camera in cameraIndexes.
        if (cameraIndex == -1) {
            for (Integer index : cameraIndexes) {
                initMonitorConfig3(index);
            }
        } else {
            initMonitorConfig3(cameraIndex);
        }
    }

    private static void initMonitorConfig2(int index) {
        // Runs on a pool thread and waits 20 s before applying the configuration, so the caller's
        // thread is not blocked.
        ThreadManager.getThreadPollProxy().execute(() -> {
            Logger.i("【视频监控】 " + Constants.monitoringIp[index] + " 等待初始化监控参数");
            SystemClock.sleep(20000);
            initMonitorConfig3(index);
        });
    }

    private static void initMonitorConfig3(int index) {
        // All three requests are sent without waiting for one another, so the cameras may apply
        // them in any order.
        execSetDevCodec(index);             // 设置监控码流开关
        execSetScheduleStorage(index);      // 设置监控本地录像存储配置
        // 设置 stream2 视频编解码配置
        execQueryVideoEncoder(index, true);
    }

    private static void execSetScheduleStorage(int cameraIndex) {
        // The exec helpers below share one rule: -1 means every camera in cameraIndexes, and any
        // other value is used as an index into Constants.monitoringIp.
        if (cameraIndex == -1) {
            for (Integer index : cameraIndexes) {
                setScheduleStorage(Constants.monitoringIp[index], index);
            }
        } else {
            setScheduleStorage(Constants.monitoringIp[cameraIndex], cameraIndex);
        }
    }

    private static void execFactoryReset(int cameraIndex) {
        if (cameraIndex == -1) {
            for (Integer index : cameraIndexes) {
                factoryReset(Constants.monitoringIp[index], index);
            }
        } else {
            factoryReset(Constants.monitoringIp[cameraIndex], cameraIndex);
        }
    }

    private static void execQueryVideoEncoder(int cameraIndex, boolean isSettings) {
        if (cameraIndex == -1) {
            for (Integer index : cameraIndexes) {
                setVideoEncoder(Constants.monitoringIp[index], index, isSettings);
            }
        } else {
            setVideoEncoder(Constants.monitoringIp[cameraIndex], cameraIndex, isSettings);
        }
    }

    /**
     * Always passes isSet true, so operation 3 changes the stream switches instead of only reading
     * them.
     */
    private static void execSetDevCodec(int index) {
        if (index == -1) {
            for (Integer integer : cameraIndexes) {
                setDevCodec(Constants.monitoringIp[integer], integer, true);
            }
        } else {
            setDevCodec(Constants.monitoringIp[index], index, true);
        }
    }

    private static void execReboot(int cameraIndex) {
        if (cameraIndex == -1) {
            for (Integer index : cameraIndexes) {
                reboot(Constants.monitoringIp[index], index);
            }
        } else {
            reboot(Constants.monitoringIp[cameraIndex], cameraIndex);
        }
    }

    private static void execGetDevInfo(int cameraIndex) {
        if (cameraIndex == -1) {
            for (Integer index : cameraIndexes) {
                getDevInfo(Constants.monitoringIp[index], index);
            }
        } else {
            getDevInfo(Constants.monitoringIp[cameraIndex], cameraIndex);
        }
    }

    private static void execGetDevStatus(int cameraIndex) {
        // Indexes above 8 are rejected with a log entry; negative values other than -1 are passed
        // through unchecked.
        if (cameraIndex > 8) {
            Logger.i("【视频监控】参数非法");
        } else if (cameraIndex == -1) {
            for (Integer index : cameraIndexes) {
                getDevStatus(index);
            }
        } else {
            getDevStatus(cameraIndex);
        }
    }

    /**
     * Path of the last firmware download; written by the download's finish listener and read by
     * updateCameraFirmware.
     */
    private static String firmwareFilePath;

    /**
     *  下载摄像头固件，完成后向各摄像头发送升级文件
     * @param firmwareUrl
     */
    private static void downloadFirmwareToUpdate(String firmwareUrl) {
        // The local name is the last segment of the URL, so ".../fw/cam.bin" is saved as
        // firmware/cam.bin under POC_CAMERA_DIR; a query string would stay in that name.
        FileUtil.createDir(Constants.POC_CAMERA_DIR);
        FileUtil.createDir(Constants.POC_CAMERA_DIR + "/firmware");
        String[] split = firmwareUrl.split("/");
        String downPath = Constants.POC_CAMERA_DIR + "/firmware/" + split[split.length - 1];
        // The download retries twice after an error; the finish listener does not check the task's
        // status before storing the path and starting the upgrade.
        FileDownloader.getImpl().create(firmwareUrl).setPath(downPath)
                .setAutoRetryTimes(2).addFinishListener(task -> {
            Logger.i("【视频监控】固件下载：" + task.getFilename());
            firmwareFilePath = downPath;
            updateCameraFirmware();
        }).start();
    }


    /**
     *   更新摄像头相关固件
     */
    private static void updateCameraFirmware() {
        // Copied once, so every camera's thread sends the same file even if another download
        // changes the field in the meantime.
        final String firmwarePath = firmwareFilePath;
        for (Integer cameraIndex : cameraIndexes) {
            // One pool task per camera; each posts the firmware as the multipart field "file" to
            // the camera's /OnvifFirmwareUpgrade endpoint and logs the reply, and any exception is
            // only printed.
            ThreadManager.getThreadPollProxy().execute(() -> {
                String ip = Constants.monitoringIp[cameraIndex];
                String url = "http://" + ip + "/OnvifFirmwareUpgrade";
                try {
                    HttpMultipart http = new HttpMultipart(url)
                            .addParameter("file", new File(firmwarePath));
                    String str = new String(http.send());
                    http.clearParameter();
                    Logger.i("【视频监控】" + Constants.monitoringIp[cameraIndex] + "升级文件发送成功 " + str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * onVideoCount gets the number of clips found, or -1 when a KD order's camera query failed;
     * onVideoDownloadSuccess gets each downloaded clip of a KD order, with the order part taken
     * after "-".
     */
    public interface OnGetVideoCheckStatus {
        void onVideoCount(String id, String serverId, int count);
        void onVideoDownloadSuccess(File file, String order, String serverId);
    }


}
