/*
 * Template for screens. Subclasses supply the layout and two init hooks, which onCreate calls in
 * order once the views are bound, and onDestroy undoes the bus registration and the binding.
 */
package caltevex.velrabex.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.pelnonor.networkdetector.NetworkDetector;
import com.pelnonor.networkdetector.NetworkType;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;

/**
 * Base of the RVM app's screens: sets the layout of {@link #initLayout()}, binds its views,
 * runs {@link #initView(Bundle)} and {@link #initData()}, and receives the app's
 * {@link BasicMessageEvent}s in {@link #onMessageEvent(BasicMessageEvent)} while it lives.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private Unbinder unbinder;

    /**
     * Whether the device has a network, as the app's {@link NetworkDetector} last saw it.
     */
    public static boolean isNetConnect() {
        // Every network type except NETWORK_NONE counts as connected.
        return NetworkDetector.getInstance().getNetworkType() != NetworkType.NETWORK_NONE;
    }

    public abstract int initLayout();

    public abstract void initView(Bundle savedInstanceState);

    public abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife binds, because binding looks up views in it.
        setContentView(initLayout());
        unbinder = ButterKnife.bind(this);
        // The guard avoids EventBus throwing when this object is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // initView runs before initData, so data loading can rely on views that are already set
        // up.
        initView(savedInstanceState);
        initData();
    }

    /**
     * App event on the main thread; nothing by default.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BasicMessageEvent event) {
    }

    @Override
    protected void onDestroy() {
        // Unregisters before unbinding, so no event handler touches views that have been released.
        EventBus.getDefault().unregister(this);
        if (unbinder != null) {
            unbinder.unbind();
        }
        super.onDestroy();
    }
}
