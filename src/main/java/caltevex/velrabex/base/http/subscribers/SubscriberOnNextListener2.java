/*
 * With onNext as its only abstract method, a lambda can implement it when errors may be ignored.
 */
package caltevex.velrabex.base.http.subscribers;

/**
 * Result callbacks of one backend request ({@link ProgressSubscriber}).
 */
public interface SubscriberOnNextListener2<T> {

    void onNext(T t);

    /**
     * The request failed; message tells why. Ignored unless overridden.
     */
    default void onError(String message) {
    }
}
