/*
 * Builds, lazily and once per client object, the Retrofit instance that subclasses turn into
 * service proxies. toSubscribe runs a request on IO threads and delivers results on the main
 * thread. HttpResultFunc turns the reply envelope into a value or an error. Subclasses add OkHttp
 * interceptors by overriding extraInterceptors.
 */
package caltevex.velrabex.base.http;

import com.torlarex.data.entity.HttpResult;
import com.torlarex.domain.constants.BackendRuntime;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.common.Constants;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the backend clients: one Retrofit (Gson, RxJava 3) per client on the backend address,
 * which is {@link Constants#BASE_URL} in the RVM app and {@link BackendRuntime#BASE_URL} in the
 * Singapore app.
 */
public class HttpBuilder {

    /**
     * Seconds, used for the connect, read and write timeouts alike.
     */
    private static final int DEFAULT_TIMEOUT = 30;

    /**
     * Built on the first getRetrofit call and then reused, so later changes to the base address or
     * interceptors do not reach it.
     */
    private Retrofit retrofit;

    /**
     * Interceptors a client adds to its requests (e.g. a bearer token); none by default.
     */
    protected List<Interceptor> extraInterceptors() {
        return Collections.emptyList();
    }

    /**
     * synchronized, so threads racing on the first call cannot build two instances. Subclasses
     * call this from a field initializer, so an extraInterceptors override runs before that
     * subclass's later-declared fields are set.
     */
    protected synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            for (Interceptor interceptor : extraInterceptors()) {
                builder.addInterceptor(interceptor);
            }
            retrofit = new Retrofit.Builder()
                    .client(builder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .baseUrl(baseUrl())
                    .build();
        }
        return retrofit;
    }

    private static String baseUrl() {
        // Prefers Constants.BASE_URL and falls back to BackendRuntime.BASE_URL when it is null or
        // empty. The slash is added because Retrofit refuses a base address without one:
        // "host/api" becomes "host/api/".
        String url = Constants.BASE_URL == null || Constants.BASE_URL.isEmpty() ? BackendRuntime.BASE_URL : Constants.BASE_URL;
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Runs the request on the IO threads and reports to the observer on the main thread.
     */
    protected <T> void toSubscribe(Observable<T> o, Observer<T> s) {
        // unsubscribeOn keeps disposal, which cancels the OkHttp call, off the main thread. onNext
        // and onError arrive on the main thread.
        o.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s);
    }

    /**
     * Unwraps the reply envelope: its result when code is "200", else an {@link ApiException}
     * with the server's message.
     */
    public static class HttpResultFunc<T> implements Function<HttpResult<T>, T> {
        @Override
        public T apply(HttpResult<T> httpResult) {
            // The code is compared as a string, so a null code also fails. With no message, code
            // "500" gives "code 500". The exception thrown here reaches the observer's onError.
            if (!"200".equals(httpResult.getCode())) {
                throw new ApiException(httpResult.getMsg() == null ? "code " + httpResult.getCode() : httpResult.getMsg());
            }
            return httpResult.getResult();
        }
    }
}
