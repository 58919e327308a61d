/*
 * Retrofit endpoint that fetches whatever URL is passed; @Streaming leaves the response body
 * unbuffered, so large files can be read incrementally.
 */
package com.caltevex.yyyiotlib.download;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Description：下载
 */

public interface DownloadService {

    @GET
    @Streaming
    Call<ResponseBody> download(@Url String fileUrl);
}
