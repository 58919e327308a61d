/*
 * Bridges the app to SemiLinkApi. init stores the activity, and doCommConnect then runs disconnect
 * or a USB search on a new background thread. The first device the search reports is connected and
 * later ones are ignored. Results are only logged; nothing is returned to the caller.
 */
package sg.com.talrobex.paymentapplication.service;

import android.app.Activity;

import com.pax.paxsemilinklibrary.api.SemiLinkApi;
import com.pax.paxsemilinklibrary.listener.SearchDeviceListener;
import com.pax.paxsemilinklibrary.model.DeviceInfo;
import com.pax.paxsemilinklibrary.util.LogUtils;

/**
 * Keeps the terminal link: connecting searches the USB terminals and connects the first one
 * found, off the calling thread.
 */
public class EcrService implements IServer {

    private static final String TAG = "EcrService";

    private Activity activity;

    @Override
    public void init(Activity activity) {
        // doCommConnect passes this activity to SemiLinkApi.getInstance, so init has to run first.
        this.activity = activity;
    }

    @Override
    public void doCommConnect(boolean connect) {
        final SemiLinkApi api = SemiLinkApi.getInstance(activity);
        // Each call starts its own thread, so a connect and a disconnect called back to back can
        // overlap.
        new Thread(() -> {
            if (!connect) {
                LogUtils.d(TAG, "disconnect, ret=" + api.disconnect());
                return;
            }
            api.getDevices(DeviceInfo.CommType.USB, new SearchDeviceListener() {
                // This flag belongs to one search only. It is set before connect is called, so
                // duplicate discoveries do not start a second connection.
                private boolean connecting;

                @Override
                public void onDiscovered(DeviceInfo info) {
                    if (connecting) {
                        return;
                    }
                    connecting = true;
                    LogUtils.d(TAG, "connect " + info.getDeviceName() + ", ret=" + api.connect(info));
                }

                @Override
                public void onFinished() {
                    // connected=true means a connect was attempted. Its return value is only
                    // logged above.
                    LogUtils.d(TAG, "search finished, connected=" + connecting);
                }

                @Override
                public void onError(int ret) {
                    LogUtils.e(TAG, "search failed, ret=" + ret);
                }
            });
        }).start();
    }
}
