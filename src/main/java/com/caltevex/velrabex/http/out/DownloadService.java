/*
 * Retrofit call for a streamed GET of any URL, so the body is read from the network instead of
 * buffered whole.
 */
package com.caltevex.velrabex.http.out;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadService {
    @GET
    @Streaming
    Call<ResponseBody> download(@Url String url);
}
