/*
 * Declares the Retrofit endpoints used for outgoing HTTP calls, each returning an RxJava
 * Observable that emits once the request completes. Every method takes the full request URL
 * through @Url instead of a fixed path, and sends the caller's device token in the
 * App-Device-Token header. Most responses are converted into an HttpResult wrapping a JsonObject;
 * getJson, rvmInit and postBare yield other types.
 */
package com.caltevex.velrabex.http.out;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caltevex.velrabex.entity.AppInitEntity;
import com.torlarex.data.entity.HttpResult;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface L88ThrHttpService {
    @POST
    Observable<HttpResult<JsonObject>> posting(@Url String url, @Header("App-Device-Token") String appToken, @Body RequestBody body);

    /**
     * JsonElement lets the wrapped data be any JSON value, such as an array, whereas the other
     * calls require an object.
     */
    @GET
    Observable<HttpResult<JsonElement>> getJson(@Url String url, @Header("App-Device-Token") String appToken);


    @POST
    Observable<HttpResult<JsonObject>> postJson(@Url String url, @Header("App-Device-Token") String appToken, @Body RequestBody body);

    @POST
    Observable<HttpResult<JsonObject>> getVoucherIDList(@Url String url, @Header("App-Device-Token") String appToken, @Body RequestBody body);

    @POST
    Observable<HttpResult<JsonObject>> getBarCodeList(@Url String url, @Header("App-Device-Token") String appToken, @Body RequestBody body);

    @POST
    Observable<HttpResult<JsonObject>> postAppStatus(@Url String url, @Header("App-Device-Token") String appToken, @Body RequestBody body);

    @POST
    Observable<HttpResult<JsonObject>> postUserData(@Url String url, @Header("App-Device-Token") String appToken, @Body RequestBody body);

    @POST
    @Multipart
    Observable<HttpResult<JsonObject>> multipart(@Url String url, @Header("App-Device-Token") String appToken, @Part List<MultipartBody.Part> files);

    @POST
    @Multipart
    Observable<HttpResult<JsonObject>> uploadImage(@Url String url, @Header("App-Device-Token") String appToken, @Part List<MultipartBody.Part> files);

    @POST
    @Multipart
    Observable<HttpResult<JsonObject>> uploadAiFile(@Url String url, @Header("App-Device-Token") String appToken, @Part List<MultipartBody.Part> files);

    @POST
    Observable<HttpResult<JsonObject>> sendAuditLog(@Url String url, @Header("App-Device-Token") String appToken, @Body RequestBody body);

    @POST
    Observable<HttpResult<JsonObject>> updateBarcode(@Url String url, @Header("App-Device-Token") String appToken, @Body RequestBody body);

    /**
     * Returns the raw Response with an unconverted body, so the caller reads the status code and
     * bytes itself; a non-2xx status arrives as a Response rather than as an error on the
     * Observable.
     */
    @POST
    Observable<Response<ResponseBody>> postBare(@Url String url, @Header("App-Device-Token") String appToken, @Body RequestBody body);

    /**
     * The converter maps the wrapped data straight into AppInitEntity instead of a generic JSON
     * tree.
     */
    @POST
    Observable<HttpResult<AppInitEntity>> rvmInit(@Url String url, @Header("App-Device-Token") String appToken, @Body RequestBody body);


    @POST
    Observable<HttpResult<JsonObject>> postSealData(@Url String url, @Header("App-Device-Token") String appToken, @Body RequestBody body);

}
