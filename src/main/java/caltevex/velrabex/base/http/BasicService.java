/*
 * Declares the Retrofit form-post endpoints of the device backend. Each returns a cold Observable
 * of the reply envelope, which HttpMethods unwraps and subscribes. Every call except appLogin
 * sends the device token in the "$access_token" field. Paths are relative to the base address from
 * HttpBuilder unless @Url supplies the address.
 */
package caltevex.velrabex.base.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torlarex.data.entity.HttpResult;

import io.reactivex.rxjava3.core.Observable;

import java.util.Map;

import caltevex.velrabex.base.entity.CommonUserEntity;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Device backend requests of the RVM app (login, users, deliveries, ads, OSS credentials).
 */
public interface BasicService {

    /**
     * 设备登录
     */
    @FormUrlEncoded
    @POST("c/recycling/app/appLogin")
    Observable<HttpResult<caltevex.velrabex.base.entity.DeviceInfo>> appLogin(
            @Field("mac") String mac,
            @Field("imei") String imei,
            @Field("version") String version,
            @Field("firmwareVersion") String firmwareVersion
    );

    /**
     * A form post to the given path, answered in the reply envelope.
     */
    @FormUrlEncoded
    @POST
    Observable<HttpResult<JsonObject>> postForm(@Url String url, @FieldMap Map<String, String> fields);

    /**
     * Sends only the device token and answers with a CommonUserEntity.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/loginByPublicAccount")
    Observable<HttpResult<CommonUserEntity>> loginByPublicAccount(@Field("$access_token") String deviceToken);

    /**
     * Sends a phone number and a code beside the device token.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/loginByPhone")
    Observable<HttpResult<CommonUserEntity>> loginByPhone(@Field("$access_token") String deviceToken,
                                                          @Field("phone") String phone,
                                                          @Field("code") String code);

    /**
     * Posts a scanned qrCode; HttpMethods exposes it as loginByBackScan2.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/loginByBackScan")
    Observable<HttpResult<CommonUserEntity>> loginByBackScan(@Field("$access_token") String deviceToken,
                                                             @Field("qrCode") String qrCode);

    /**
     * Same path with "/recycler/" inserted, sending a password rather than a code.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/recycler/loginByPhone")
    Observable<HttpResult<CommonUserEntity>> recyclerLoginByPhone(@Field("$access_token") String deviceToken,
                                                                  @Field("phone") String phone,
                                                                  @Field("password") String password);

    /**
     * Answers with a loose JsonObject, leaving its fields to the caller.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/getOSSSts")
    Observable<HttpResult<JsonObject>> getOSSSts(@Field("$access_token") String deviceToken);

    @FormUrlEncoded
    @POST("c/recycling/app/getDeviceAd")
    Observable<HttpResult<JsonArray>> getDeviceAd(@Field("$access_token") String deviceToken);

    @FormUrlEncoded
    @POST
    Observable<HttpResult<JsonArray>> getDashboardAd(@Url String url, @Field("$access_token") String deviceToken);

    /**
     * Answers with a JsonArray whose element layout is left to the caller.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/getDeviceBoxAndType")
    Observable<HttpResult<JsonArray>> getDeviceBoxAndType(@Field("$access_token") String deviceToken);

    /**
     * The map's entries are sent as form fields alongside the token field. Retrofit rejects a null
     * value in a field map, so every entry needs a value.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/rubbishPosting")
    Observable<HttpResult<JsonObject>> rubbishPosting(@Field("$access_token") String deviceToken,
                                                      @FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("c/recycling/app/incrBoxCapacityNum")
    Observable<HttpResult<JsonObject>> incrBoxCapacityNum(@Field("$access_token") String deviceToken,
                                                          @Field("incrNum") Integer incrNum,
                                                          @Field("serialNumber") String serialNumber);

    /**
     * A null incrNum is likewise left out of the form.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/incrPrintVoucherNum")
    Observable<HttpResult<JsonObject>> incrPrintVoucherNum(@Field("$access_token") String deviceToken,
                                                           @Field("incrNum") Integer incrNum);

    /**
     * Sends only the device token.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/resetPrintVoucherNum")
    Observable<HttpResult<JsonObject>> resetPrintVoucherNum(@Field("$access_token") String deviceToken);

    /**
     * fileNames goes as one string; joining several names is up to the caller.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/reportUploadFileInfo")
    Observable<HttpResult<JsonObject>> reportUploadFileInfo(@Field("$access_token") String deviceToken,
                                                            @Field("orderId") String orderId,
                                                            @Field("fileNames") String fileNames);

    /**
     * progress is a primitive int, so it is always sent; its range is not checked here.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/reportUploadProgress")
    Observable<HttpResult<JsonObject>> reportUploadProgress(@Field("$access_token") String deviceToken,
                                                            @Field("orderId") String orderId,
                                                            @Field("fileName") String fileName,
                                                            @Field("progress") int progress);

    /**
     * distance is a primitive int too, so it is always sent.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/uploadBoxDistance")
    Observable<HttpResult<JsonObject>> uploadBoxDistance(@Field("$access_token") String deviceToken,
                                                         @Field("boxPosition") String boxPosition,
                                                         @Field("distance") int distance);
}
