/*
 * Template for fragments that ties bus registration to the fragment's whole life, from onCreate to
 * onDestroy, and view binding to its view's life, from onCreateView to onDestroyView. A fragment
 * whose view has been destroyed therefore still receives events while its bound views are gone.
 * The hooks run each time a view is created.
 */
package caltevex.velrabex.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;

/**
 * Base of the RVM app's fragments: inflates {@link #getContentLayoutId()}, binds its views, runs
 * {@link #initView(View)} and {@link #initData()}, receives {@link BasicMessageEvent}s, and holds
 * the host as {@link #homeFragmentListener} when the host switches fragments; {@link #activity} is the
 * activity it is attached to. Touches handed to {@link #onTouch} are not consumed by default.
 */
public abstract class BaseFragment extends Fragment implements View.OnTouchListener {

    /**
     * Set in onAttach; null before the fragment is attached.
     */
    protected Activity activity;
    /**
     * Null when the host does not implement HomeFragmentListener, so check before use.
     */
    protected HomeFragmentListener homeFragmentListener;
    private Unbinder unbinder;

    protected abstract int getContentLayoutId();

    protected abstract void initView(View view);

    protected void initData() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Filled from getActivity, not from the context argument.
        activity = getActivity();
        if (context instanceof HomeFragmentListener) {
            homeFragmentListener = (HomeFragmentListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard avoids EventBus throwing on a repeat registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to container itself.
        View view = inflater.inflate(getContentLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, view);
        // These run on every view creation, so they run again when the view is recreated.
        initView(view);
        initData();
        return view;
    }

    /**
     * App event on the main thread; nothing by default.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BasicMessageEvent event) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onDestroyView() {
        // Nulled after unbinding, so a second call does nothing.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
