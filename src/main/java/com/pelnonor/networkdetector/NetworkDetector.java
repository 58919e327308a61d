package com.pelnonor.networkdetector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 类描述：  网络连接状态检测：监听系统的连接变化，通知 {@link NetStateObserver}
 */
public class NetworkDetector {

    private static final NetworkDetector INSTANCE = new NetworkDetector();

    private final List<NetStateObserver> observers = new CopyOnWriteArrayList<>();
    private Context context;
    private NetworkType networkType = NetworkType.NETWORK_NONE;

    public static NetworkDetector getInstance() {
        return INSTANCE;
    }

    /**
     * Starts listening to connectivity changes (once per process).
     */
    public synchronized void init(Context context) {
        if (this.context != null) {
            return;
        }
        this.context = context.getApplicationContext();
        networkType = currentType();
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onChanged(currentType());
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addObserver(NetStateObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(NetStateObserver observer) {
        observers.remove(observer);
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    private void onChanged(NetworkType type) {
        networkType = type;
        for (NetStateObserver observer : observers) {
            if (type == NetworkType.NETWORK_NONE) {
                observer.onDisconnected();
            } else {
                observer.onConnected(type);
            }
        }
    }

    private NetworkType currentType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.NETWORK_MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.NETWORK_ETHERNET;
            default:
                return NetworkType.NETWORK_OTHER;
        }
    }
}
