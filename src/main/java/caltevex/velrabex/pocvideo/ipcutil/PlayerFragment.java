/*
 * Plays a list of video URLs one after another in a single PLVideoView and shows the current URL
 * above it. showDialog keeps at most one instance in a static field, closing the previous one
 * first, and adds it over the activity content with a back stack entry. onCreateView reads the URL
 * list and start index written by newInstance, applies the player options and starts playback. The
 * completion listener then advances through the list, and onStop stops playback.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.chexiaoya.wukong.activation.R;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.widget.PLVideoView;

import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.utils.ToastUtil;

public class PlayerFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener {
    boolean displayCancel = true;
    boolean displayConfirm = true;

    PLVideoView videoLeft;
    PLVideoView videoRight;
    TextView tv_video_path;
    /**
     * The single open instance, so dismissDialog can close it from anywhere.
     */
    static PlayerFragment hintDialogFragment;
    static int type;
    OnClickListener onItemClickListener;
    int position = 0;
    /**
     * Index that playback returns to after the last URL finishes.
     */
    int lastPosition = 0;

    List<String> urls;
    AVOptions options;

    public void setOnItemClickListener(OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnClickListener {
        void onConfirm();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 创建实例
     */
    public static PlayerFragment newInstance(ArrayList<String> urls, int position) {
        // These keys are read back in onCreateView.
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putStringArrayList("urls", urls);
        PlayerFragment fragment = new PlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, urls stays null and the calls below throw a NullPointerException;
        // position must lie within urls.
        if (getArguments() != null) {
            position = getArguments().getInt("position");
            /**
             * 设置初始化位置为点击位置
             */
            lastPosition = position;
            urls = getArguments().getStringArrayList("urls");
        }
        // 加载对话框布局
        View dialogView = inflater.inflate(R.layout.fragment_player, container, false);
        videoLeft = (PLVideoView) dialogView.findViewById(R.id.video_left);
        tv_video_path = (TextView) dialogView.findViewById(R.id.tv_video_path);
        TextView cancel = (TextView) dialogView.findViewById(R.id.tv_back);
        // The options object must exist before initAvOptions applies it to the view.
        initAvOptionsObject();
        initAvOptions(videoLeft);
        videoLeft.setVideoPath(urls.get(position));
        tv_video_path.setText(urls.get(position));
        videoLeft.start();
        cancel.setOnClickListener(this);

        dialogView.requestFocus();    // 指定焦点在此视图上
        dialogView.setClickable(false);    // 指定视图不会拦截所有 click 事件
        dialogView.setOnTouchListener(this);    // 接收所有的 OnTouchEvent
        return dialogView;
    }

    @Override
    public void onStop() {
        super.onStop();
        videoLeft.stopPlayback();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 创建 Dialog 对象
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // 去掉标题栏
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public static void showDialog(FragmentActivity activity, ArrayList<String> urls, int position, OnClickListener onClickListener) {
        // Closing the previous instance first keeps only one player open.
        dismissDialog();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        hintDialogFragment = newInstance(urls, position);
        hintDialogFragment.setOnItemClickListener(onClickListener);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Added as a normal fragment into the activity's content view, so it overlays the screen;
        // commitAllowingStateLoss lets this run even after the activity state is saved.
        transaction.add(android.R.id.content, hintDialogFragment).addToBackStack(null).commitAllowingStateLoss();
    }

    public static void dismissDialog() {
        if (hintDialogFragment != null) {
            hintDialogFragment.dismissAllowingStateLoss();
            hintDialogFragment = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            dismissDialog();
        }
    }

    private void initAvOptions(PLVideoView mVideoView) {
        mVideoView.setAVOptions(options);
        mVideoView.setVolume(1, 1);
        mVideoView.setOnCompletionListener(mOnCompletionListener);
        mVideoView.setOnErrorListener(mOnErrorListener);
        mVideoView.setDisplayAspectRatio(1);
        MediaController mediaController = new MediaController(getActivity());
        mediaController.setAnchorView(videoLeft);
        mVideoView.setMediaController(mediaController);
    }

    private AVOptions initAvOptionsObject() {
        options = new AVOptions();

        // the unit of timeout is ms | 设置超时的最长时间
        options.setInteger("timeout", 10 * 1000);

        // Some optimization with buffering mechanism when be set to 1
        // 当设置该选项为 1 时，启动一些针对实时流媒体的优化
        options.setInteger("live-streaming", 0);

        // 1 -> hw codec enable, 0 -> disable [recommended]
        // 是否开启硬解，默认为关闭状态
        options.setInteger("mediacodec", 0);

        options.setString("cache-dir", Constants.VIDEO_CACHE_DIR);

        options.setInteger("start-position", 0);

        return options;
    }

    private PLOnCompletionListener mOnCompletionListener = new PLOnCompletionListener() {
        @Override
        public void onCompletion() {
            // With three URLs and a start at 1, playback goes 1, 2, then back to 1, so the list
            // loops from the tapped entry rather than from 0.
            if (position < urls.size() - 1) {
                position += 1;
                videoLeft.setVideoPath(urls.get(position));
                videoLeft.start();
            } else {
                position = lastPosition;
            }
            tv_video_path.setText(urls.get(position));
            videoLeft.setVideoPath(urls.get(position));
            videoLeft.start();
        }
    };

    private PLOnErrorListener mOnErrorListener = new PLOnErrorListener() {
        @Override
        public boolean onError(int errorCode) {
            // Each known code shows its own toast; -3 returns false so the SDK also handles it,
            // and every other code returns true.
            switch (errorCode) {
                case -3:
                    ToastUtil.showErrorMsg("IO Error!", Gravity.TOP);
                    return false;
                case -2:
                    ToastUtil.showErrorMsg("failed to open player !", Gravity.TOP);
                    break;
                case -4:
                    ToastUtil.showErrorMsg("failed to seek !", Gravity.TOP);
                    break;
                case -5:
                    ToastUtil.showErrorMsg("failed to cache url !", Gravity.TOP);
                    break;
                default:
                    ToastUtil.showErrorMsg("unknown error !", Gravity.TOP);
                    break;
            }
            // 此处 return true 来接管 error 的处理, 即 SDK 不再处理，由 APP 自己处理
            return true;

        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the root view so it does not reach the activity underneath.
        return true;
    }

}
