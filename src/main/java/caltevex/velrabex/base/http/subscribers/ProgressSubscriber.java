/*
 * Bridges an RxJava Observer to the two-method listener. onNext forwards the value, onError turns
 * the throwable into a message, and onComplete does nothing. The Disposable from onSubscribe is
 * kept so cancel can stop the request.
 */
package caltevex.velrabex.base.http.subscribers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Observer of one backend request that hands its result or error text to a
 * {@link SubscriberOnNextListener2}. Given a context, a request made without a network is
 * dropped at once with an error.
 */
public class ProgressSubscriber<T> implements Observer<T> {

    /**
     * May be null; values and error messages are then dropped, though errors are still logged.
     */
    private final SubscriberOnNextListener2<T> mSubscriberOnNextListener;
    private final Context context;
    private Disposable disposable;

    public ProgressSubscriber(SubscriberOnNextListener2<T> mSubscriberOnNextListener) {
        this(mSubscriberOnNextListener, null);
    }

    public ProgressSubscriber(SubscriberOnNextListener2<T> mSubscriberOnNextListener, Context context) {
        this.mSubscriberOnNextListener = mSubscriberOnNextListener;
        this.context = context;
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
        // The check runs before any network work. Disposing stops the upstream, and onError is
        // called directly so the listener still hears of it, with the connection text ending "(no
        // network)".
        if (context != null && !isNetworkConnected(context)) {
            d.dispose();
            onError(new ConnectException("no network"));
        }
    }

    @Override
    public void onNext(T t) {
        if (mSubscriberOnNextListener != null) {
            mSubscriberOnNextListener.onNext(t);
        }
    }

    @Override
    public void onError(Throwable e) {
        String message;
        // Timeouts get the network-interruption text; connect and host failures get it with the
        // exception message in brackets. Anything else, including an ApiException with the
        // server's text, passes its message unchanged, and a null message becomes "null".
        if (e instanceof SocketTimeoutException) {
            message = "网络中断，请检查您的网络状态 (timeout)";
        } else if (e instanceof ConnectException || e instanceof UnknownHostException) {
            message = "网络中断，请检查您的网络状态 (" + e.getMessage() + ")";
        } else {
            message = String.valueOf(e.getMessage());
        }
        RvmLogger.w("[ProgressSubscriber.onError] " + message);
        if (mSubscriberOnNextListener != null) {
            mSubscriberOnNextListener.onError(message);
        }
    }

    @Override
    public void onComplete() {
    }

    /**
     * Cancels the request; no callback follows.
     */
    public void cancel() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * A null manager or no active network counts as disconnected.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
