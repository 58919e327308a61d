/*
 * Test screen for the camera at FunListFragment.curPosition. It shows that camera's shared stream
 * from MonitorDisplayManager in sfv_camera1 and offers eight actions in a four-column grid. Each
 * IPCameraUtil result is logged with a timestamp in tv_result_info. onStart registers the result
 * and click listeners and opens the stream, and onStop removes the click listener and stops the
 * stream, so initView and initData must have run before onStart. A reboot result starts a
 * background poll that reopens the stream once the camera reconnects.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chexiaoya.wukong.activation.R;
import com.caltevex.logger.Logger;
import com.caltevex.velrabex.fragment.maintenance.UnitAdapter;
import com.caltevex.velrabex.manager.LocalConfigManager;
import caltevex.velrabex.base.entity.UnitEntity;

import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.BaseFragment;
import caltevex.velrabex.base.HomeFragmentListener;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.ThreadManager;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class MonitorTestFragment extends BaseFragment implements IPCameraUtil.OnGetQueryResultListener {
    @BindView(R.id.sfv_camera1)
    SurfaceView sfv_camera1;
    @BindView(R.id.tv_result_info)
    TextView tv_result_info;
    @BindView(R.id.rv_detect)
    RecyclerView rv_detect;
    UnitAdapter unitAdapter;
    List<UnitEntity> unitEntities = new ArrayList<>();
    StringBuilder resultInfoBuilder;
    HomeFragmentListener homeFragmentListener;
    /**
     * A separate player from the one MonitorDisplayManager owns; created in initView, and stopped
     * by destroyMediaPlayer and by the codec-confirm action.
     */
    private MediaPlayer mMediaPlayer;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement HomeFragmentListener, or this cast throws ClassCastException.
        homeFragmentListener = (HomeFragmentListener) context;

    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_monitor_test;
    }

    @Override
    protected void initView(View rootView) {

        mMediaPlayer = new MediaPlayer(VLCInstance.get());
        unitAdapter = new UnitAdapter(R.layout.item_unit, unitEntities);
        // Four columns, so the eight actions fill two rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 4);
        rv_detect.setLayoutManager(gridLayoutManager);
        rv_detect.setAdapter(unitAdapter);
    }

    /**
     * Each pass on the pool thread waits 10 s, asks IPCameraUtil to update the camera time, waits
     * 5 s and reads the connect state. A camera back after 20 s is therefore seen on the second
     * pass, about 30 s in. The loop ends only when the state reads connected, and curPosition is
     * read again on every pass.
     */
    private void detectFinishReboot() {
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                boolean isFinish=false;
                while (!isFinish) {
                    SystemClock.sleep(10 * 1000);
                    IPCameraUtil.updateCameraTime(Constants.monitoringIp[FunListFragment.curPosition], FunListFragment.curPosition);
                    SystemClock.sleep(5 * 1000);
                    isFinish=IPCameraUtil.getCameraConnectState(FunListFragment.curPosition);
                }

                // The screen is left alone if the fragment was detached while polling.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        // The shown stream is MonitorDisplayManager's, opened as onStart opens it.
                        MonitorDisplayManager.getInstance().openMonitorByIndex(FunListFragment.curPosition, sfv_camera1, false);

                        String currentTime = DateUtil.getTimeByFormat("yyyy-MM-dd HH:mm:ss");
                        resultInfoBuilder.append("[" + currentTime + "] ");
                        resultInfoBuilder.append(getString(R.string.device_reboot_success));
                        tv_result_info.setText(resultInfoBuilder.toString());
                    }
                });
            }
        });

    }


    /**
     * The listeners are active only between onStart and onStop; false keeps the surface below
     * sibling views.
     */
    @Override
    public void onStart() {
        super.onStart();
        IPCameraUtil.setOnGetQueryResultListener(this);
        rv_detect.addOnItemTouchListener(onItemChildClickListener);
        MonitorDisplayManager.getInstance().openMonitorByIndex(FunListFragment.curPosition, sfv_camera1, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        rv_detect.removeOnItemTouchListener(onItemChildClickListener);
        // Stops but keeps the shared player, so the next onStart can play it again.
        MonitorDisplayManager.getInstance().closeMonitorByIndex(FunListFragment.curPosition);
    }

    @Override
    protected void initData() {
        // If initData runs again, clearing keeps the actions from doubling; the new builder also
        // drops the previous log.
        if (unitEntities.size() > 0) {
            unitEntities.clear();
        }
        resultInfoBuilder = new StringBuilder();
        // Entries are added in the order the click switch expects, from position 0 (back) to 7
        // (reboot).
        unitEntities.add(new UnitEntity(0, 0, getString(R.string.back)));
        unitEntities.add(new UnitEntity(0, 1, getString(R.string.playback)));
        unitEntities.add(new UnitEntity(0, 2, getString(R.string.sd_status)));
        unitEntities.add(new UnitEntity(0, 3, getString(R.string.code_stream_config)));
        unitEntities.add(new UnitEntity(0, 4, getString(R.string.open_sub_stream)));
        unitEntities.add(new UnitEntity(0, 5, getString(R.string.check_video_codec)));
        unitEntities.add(new UnitEntity(0, 6, getString(R.string.confirm_codec)));
        unitEntities.add(new UnitEntity(0, 7, getString(R.string.reboot)));
    }

    /**
     * Dispatches by grid position. Back and playback first call destroyMediaPlayer, which also
     * unregisters this listener, then act after 1.5 s; playback starts MonitorActivity with the
     * camera index in the monitorIpIndex extra. The other positions send IPCameraUtil requests for
     * the current camera, and their outcome arrives in onResult.
     */
    OnItemChildClickListener onItemChildClickListener = new OnItemChildClickListener() {
        @Override
        public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            switch (position) {
                case 0:
                    destroyMediaPlayer();
                    rv_detect.postDelayed(() -> homeFragmentListener.skipToFragment(0), 1500L);
                    break;
                case 1:
                    destroyMediaPlayer();
                    rv_detect.postDelayed(() -> {
                        Intent intent = new Intent(getActivity(), MonitorActivity.class);
                        intent.putExtra("monitorIpIndex", FunListFragment.curPosition);
                        startActivity(intent);
                    }, 1500L);
                    break;
                case 2:
                    IPCameraUtil.getDevStatus(FunListFragment.curPosition);
                    break;
                case 3:
                    IPCameraUtil.setDevCodec(Constants.monitoringIp[FunListFragment.curPosition], FunListFragment.curPosition, false);
                    break;
                case 4:
                    IPCameraUtil.setDevCodec(Constants.monitoringIp[FunListFragment.curPosition], FunListFragment.curPosition, true);
                    break;
                case 5:
                    IPCameraUtil.setVideoEncoder(Constants.monitoringIp[FunListFragment.curPosition], FunListFragment.curPosition, false);
                    break;
                case 6:
                    mMediaPlayer.stop();
                    IPCameraUtil.setVideoEncoder(Constants.monitoringIp[FunListFragment.curPosition], FunListFragment.curPosition, true);
                    break;
                case 7:
                    IPCameraUtil.reboot(Constants.monitoringIp[FunListFragment.curPosition], FunListFragment.curPosition);
                    break;
            }
        }
    };

    /**
     * Unhooks callbacks and stops mMediaPlayer. The shared stream in MonitorDisplayManager is
     * stopped by onStop.
     */
    private void destroyMediaPlayer() {
        // With the listener cleared, results of requests still pending are no longer logged here.
        IPCameraUtil.setOnGetQueryResultListener(null);
        rv_detect.removeOnItemTouchListener(onItemChildClickListener);
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }


    @Override
    public void onResult(int code, String resultInfo, boolean success) {
        String currentTime = DateUtil.getTimeByFormat("yyyy-MM-dd HH:mm:ss");
        resultInfoBuilder.append("[" + currentTime + "] ");
        resultInfoBuilder.append(resultInfo + "\n");
        tv_result_info.setText(resultInfoBuilder.toString());

        switch (code) {
            case 102:
                if (resultInfo.contains("成功")) {
                    MonitorDisplayManager.getInstance().closeMonitorByIndex(FunListFragment.curPosition);
                    detectFinishReboot();
                }
                break;

            case 105:
                if (success) {
                    homeFragmentListener.skipToFragment(0);
                }

                break;

        }
    }


    /**
     * Builds the default URL for index i and plays it in mMediaPlayer, separate from the player
     * owned by MonitorDisplayManager.
     */
    private void play(int i) {
        String url = "rtsp://admin:" + LocalConfigManager.getInstance().getLocalConfigEntity().getCameraPassword()
                + "@" + Constants.monitoringIp[i] + "/stream1";
        final IVLCVout VLCVout = mMediaPlayer.getVLCVout();
        VLCVout.detachViews();
        VLCVout.setVideoView(sfv_camera1);
        VLCVout.attachViews();
        sfv_camera1.setKeepScreenOn(true);
        try {
            Media media = new Media(VLCInstance.get(), Uri.parse(url));
            media.setHWDecoderEnabled(true, true);
            mMediaPlayer.setMedia(media);

            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.play();
            }
        } catch (Exception e) {
            Logger.e("播放监控异常:" + e.toString());
        }
    }


}
