/*
 * Runs a full-screen ad slideshow over the ads from BackendRequestHandler.getScreenAdList. Each ad
 * gets its own inflated item view and LocalVImageHolderView stacked in stage, and only the current
 * one is visible. When a holder reports its item finished, handleAdTurn waits the reported time.
 * dipToBlackAndAdvance then fades an overlay to black, hides the other items, rebuilds the
 * outgoing holder, shows the next item (wrapping to 0) and fades back. The static instance blocks
 * a second copy; a tap anywhere closes it, and closing clears the instance and posts
 * SCREENSAVER_DISMISSED.
 */
package com.caltevex.velrabex.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.caltevex.velrabex.LocalVImageHolderView;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.BackendRequestHandler;

import eu.velrabex.base.logging.RvmLogger;

import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.entity.AdEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 全屏广告屏保。多个广告项轮播，切换时用黑色覆盖层遮住画面。
 * <p>
 * 任意触摸即关闭。
 */
public class ScreenSaverDialogFragment extends DialogFragment {

    /**
     * Non-null while shown; showDialog returns early when it is set, and onDismiss and
     * onDestroyView both clear it.
     */
    private static ScreenSaverDialogFragment instance;


    private ViewGroup stage;
    private View fadeOverlay;

    private final List<LocalVImageHolderView> holders = new ArrayList<>();
    private final List<View> itemViews = new ArrayList<>();
    /**
     * Index of the visible item; callbacks and posted renders for any other index are ignored.
     */
    private int currentIndex = 0;

    public static boolean isShowing() {
        return instance != null;
    }

    public static void showDialog(FragmentActivity activity) {
        // Returns without showing anything if the activity is finishing, there are no ads, or a
        // screen saver is already up.
        if (activity == null || activity.isFinishing()) return;
        List<AdEntity> ads = BackendRequestHandler.getInstance().getScreenAdList();
        if (ads == null || ads.isEmpty()) return;
        if (instance != null) return;
        RvmLogger.i("[ScreenSaverDialogFragment.showDialog] screenAds=" + ads.size());
        instance = new ScreenSaverDialogFragment();
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.add(android.R.id.content, instance).addToBackStack(null).commitAllowingStateLoss();
    }

    public static void dismissDialog() {
        if (instance != null) {
            instance.dismissAllowingStateLoss();
            instance = null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_screensaver, container, false);
        fadeOverlay = view.findViewById(R.id.fadeOverlay);

        // 触摸任意处关闭屏保
        view.findViewById(R.id.touchCatcher).setOnClickListener(v -> dismissDialog());

        stage = view.findViewById(R.id.screensaverStage);
        initHolders(inflater);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            // Full screen with no dimming, applied only when a dialog window exists.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setDimAmount(0f);
        }
    }

    private void initHolders(LayoutInflater inflater) {
        List<AdEntity> ads = BackendRequestHandler.getInstance().getScreenAdList();
        // One view and holder per ad, with only the first visible. Each holder receives the whole
        // list, and its callback captures the loop index i rather than the reported position.
        for (int i = 0; i < ads.size(); i++) {
            View itemView = inflater.inflate(R.layout.banner_item, stage, false);
            itemView.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            stage.addView(itemView);
            LocalVImageHolderView holder = new LocalVImageHolderView(itemView, ads);
            final int idx = i;
            holder.setCallback((pos, time) -> handleAdTurn(idx, time));
            holders.add(holder);
            itemViews.add(itemView);
        }
        currentIndex = 0;
        renderCurrent();
    }

    private void renderCurrent() {
        List<AdEntity> ads = BackendRequestHandler.getInstance().getScreenAdList();
        // The ad list is fetched again here, so the index is checked against both the holders and
        // the ads.
        if (currentIndex < 0 || currentIndex >= holders.size() || currentIndex >= ads.size()) return;
        final int idx = currentIndex;
        RvmLogger.i("[ScreenSaverDialogFragment.renderCurrent] index=" + idx + "/" + holders.size());
        // updateUI is deferred with post until the view is attached. The re-check drops the update
        // if the slideshow advanced or the lists were cleared in the meantime.
        itemViews.get(idx).post(() -> {
            if (idx != currentIndex || idx >= holders.size()) return;
            holders.get(idx).updateUI(ads.get(idx));
        });
    }

    /**
     * 来自 LocalVImageHolderView 的回调：广告项播完后，延迟 durationMs 再淡入黑色覆盖层并切换到下一项。
     * 回调不是来自当前项时忽略。
     */
    private void handleAdTurn(int fromIndex, long durationMs) {
        RvmLogger.i("[ScreenSaverDialogFragment.handleAdTurn] fromIndex=" + fromIndex
                + " currentIndex=" + currentIndex + " time=" + durationMs);
        // Late callbacks from items that are no longer current do not trigger a second advance.
        if (fadeOverlay == null || fromIndex != currentIndex) return;
        fadeOverlay.postDelayed(this::dipToBlackAndAdvance, durationMs);
    }

    /**
     * The transition after the delay takes 200 ms to black, holds 120 ms and fades back over 350
     * ms, about 670 ms in total.
     */
    private static final long FADE_IN_MS    = 350;
    private static final long FADE_OUT_MS   = 200;
    private static final long BLACK_HOLD_MS = 120;

    private void dipToBlackAndAdvance() {
        if (fadeOverlay == null || holders.isEmpty()) return;
        fadeOverlay.animate()
                .alpha(1f)
                .setDuration(FADE_OUT_MS)
                .withEndAction(() -> {
                    int n = holders.size();
                    if (n == 0) return;
                    int oldIndex = currentIndex;
                    // Wraps to the start: with n=3 and oldIndex 2, newIndex is 0. With n=1 the new
                    // index equals the old one, so the single item is rebuilt and shown again.
                    int newIndex = (oldIndex < n - 1) ? oldIndex + 1 : 0;
                    for (int i = 0; i < n; i++) {
                        if (i != newIndex) {
                            itemViews.get(i).setVisibility(View.GONE);
                            holders.get(i).stopVideo();
                        }
                    }
                    // 换下的旧项原地换上全新的 View+Holder
                    rebuildHolder(oldIndex);
                    currentIndex = newIndex;
                    itemViews.get(newIndex).setVisibility(View.VISIBLE);
                    renderCurrent();
                    if (fadeOverlay != null) {
                        // The null check is repeated inside the delayed action because the view
                        // may be gone by the time it runs.
                        fadeOverlay.postDelayed(() -> {
                            if (fadeOverlay != null) {
                                fadeOverlay.animate().alpha(0f).setDuration(FADE_IN_MS).start();
                            }
                        }, BLACK_HOLD_MS);
                    }
                })
                .start();
    }

    /**
     * 把指定位置的广告项原地替换为一个全新的 View+Holder。
     */
    private void rebuildHolder(int idx) {
        // Does nothing for an out-of-range index, a missing stage, or an ad list that is missing
        // or too short.
        if (idx < 0 || idx >= holders.size() || stage == null) return;
        List<AdEntity> ads = BackendRequestHandler.getInstance().getScreenAdList();
        if (ads == null || idx >= ads.size()) return;
        View oldView = itemViews.get(idx);
        LocalVImageHolderView oldHolder = holders.get(idx);
        oldHolder.stopVideo();
        // Inserting at the same child index keeps the stacking order; if the old view was not
        // found, the new one is appended.
        int pos = stage.indexOfChild(oldView);
        stage.removeView(oldView);
        View newView = getLayoutInflater().inflate(R.layout.banner_item, stage, false);
        newView.setVisibility(View.GONE);
        if (pos >= 0) stage.addView(newView, pos);
        else stage.addView(newView);
        LocalVImageHolderView newHolder = new LocalVImageHolderView(newView, ads);
        // The new callback is bound to the same slot index.
        newHolder.setCallback((p, t) -> handleAdTurn(idx, t));
        holders.set(idx, newHolder);
        itemViews.set(idx, newView);
        RvmLogger.i("[ScreenSaverDialogFragment.rebuildHolder] rebuilt holder idx=" + idx);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the handle and tells other components through EventBus that the screen saver
        // closed.
        instance = null;
        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SCREENSAVER_DISMISSED));
    }

    @Override
    public void onDestroyView() {
        // Stopping every video and clearing the lists makes later posted actions fail their
        // emptiness and bounds checks.
        for (LocalVImageHolderView holder : holders) {
            holder.stopVideo();
        }
        holders.clear();
        itemViews.clear();
        // Added into a container there is no dialog, so the handle is cleared and the close
        // announced here.
        if (instance == this) instance = null;
        // When both onDismiss and this method run, the dismissal event is posted twice.
        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SCREENSAVER_DISMISSED));
        super.onDestroyView();
    }
}
