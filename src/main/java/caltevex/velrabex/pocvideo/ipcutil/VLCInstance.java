/*
 * Lazily builds one LibVLC engine for the whole process from the app context, adding 500 ms
 * caching and RTSP-over-TCP options to the list from VLCOptions. Both methods are synchronized, so
 * get and restart never run at the same time. restart rebuilds the engine only when one already
 * exists.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import caltevex.velrabex.base.strategy.DevContext;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.util.VLCUtil;

public class VLCInstance {
    public static final String TAG = "VLC/Util/VLCInstance";
    private static LibVLC sLibVLC = null;
    public synchronized static LibVLC get() throws IllegalStateException {
        if (sLibVLC == null) {
            Context context = DevContext.getInstance().getContext();
            // On an unsupported CPU, sLibVLC stays null, so every call to get throws again.
            if (!VLCUtil.hasCompatibleCPU(context)) {
                Log.e(TAG, VLCUtil.getErrorMsg());
                throw new IllegalStateException("LibVLC initialisation failed: " + VLCUtil.getErrorMsg());
            }
            final ArrayList<String> options = VLCOptions.getLibOptions(context);
            /**
             * file-caching    该参数用来设置本地媒体文件的缓存时长，单位为毫秒
             * network-caching 该参数用来设置网络媒体文件的缓存时长，单位为毫秒
             * live-caching    该参数用来设置网络流媒体文件的缓存时长，单位为毫秒
             * sout-mux-caching 该参数用来设置vlc作为串流服务器、转码器等应用时的视频音频缓存区大小，单位为毫秒
             */
            options.add(":file-caching=500");
            options.add(":network-caching=500");
            options.add(":live-caching=500");
            options.add(":sout-mux-caching=500");
            options.add(":codec=mediacodec,iomx,all");

            options.add(":rtsp-frame-buffer-size=1000");
            /**
             * 开启tcp
             */
            options.add(":rtsp-tcp");
            options.add(":sout-rtp-proto={dccp,sctp,tcp,udp,udplite}");
            // Logs each final option before the engine is created.
            for (String option: options) {
                Log.e("sam", option);
            }
            sLibVLC = new LibVLC(context, options);
        }

        return sLibVLC;
    }

    public synchronized static void restart(Context context) throws IllegalStateException {
        if (sLibVLC != null) {
            sLibVLC.release();
            // The rebuilt engine gets only the VLCOptions list, without the caching and RTSP
            // options added in get, and uses the given context instead of the DevContext one.
            sLibVLC = new LibVLC(context, VLCOptions.getLibOptions(context));
        }
    }
}
