package com.caltevex.velrabex.http;

import com.google.gson.JsonObject;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.data.entity.HttpResult;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import caltevex.velrabex.base.entity.DmCodeVersionEntity;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit service for the recycling backend. Most calls send the device token as the form field
 * "$access_token" rather than as a header.
 */
public interface L88HttpService {

    /**
     * Sends the local DM code version; the result is a list of version entries rather than a
     * single object.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/checkDmcodeUpdateVersion")
    Observable<HttpResult<List<DmCodeVersionEntity>>> checkDmcodeUpdateVersion(
            @Field("version") String version,
            @Field("$access_token") String deviceToken
    );

    @FormUrlEncoded
    @POST("c/recycling/app/updateBarcodes")
    Observable<HttpResult<JsonObject>> updateBarcodes(
            @Field("$access_token") String deviceToken,
            @Field("barcodes") String barcodes
    );

    @FormUrlEncoded
    @POST("c/recycling/app/uploadBarcodeVersion")
    Observable<HttpResult<JsonObject>> uploadBarcodeVersion(
            @Field("$access_token") String deviceToken,
            @Field("version") String version
    );

    /**
     * Reports the DM barcode sync outcome: synchronization and synMsg describe the result, and
     * totalNum is the count of barcodes synced.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/uploadDmBarcodeVersion")
    Observable<HttpResult<JsonObject>> uploadDmBarcodeVersion(
            @Field("$access_token") String deviceToken,
            @Field("version") String version,
            @Field("synchronization") String synchronization,
            @Field("synMsg") String synMsg,
            @Field("totalNum") Integer totalNum
    );

    @FormUrlEncoded
    @POST("c/recycling/app/checkBarcodeUpdateVersion")
    Observable<HttpResult<JsonObject>> checkBarcodeUpdateVersion(
            @Field("$access_token") String deviceToken,
            @Field("version") String version
    );

    @FormUrlEncoded
    @POST("c/recycling/app/checkDmBarcodeUpdateVersion")
    Observable<HttpResult<JsonObject>> checkDmBarcodeUpdateVersion(
            @Field("$access_token") String deviceToken,
            @Field("version") String version
    );

    /**
     * The config version check returns a typed configuration instead of a raw JsonObject; this one
     * is read as the Singapore app's DevConfigEntity.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/checkConfigVersion")
    Observable<HttpResult<DevConfigEntity>> checkConfigVersion(
            @Field("$access_token") String deviceToken,
            @Field("version") String version
    );

    /**
     * The same check, read as the RVM app's configuration ({@link caltevex.velrabex.base.entity.DevConfigEntity}).
     */
    @FormUrlEncoded
    @POST("c/recycling/app/checkConfigVersion")
    Observable<HttpResult<caltevex.velrabex.base.entity.DevConfigEntity>> checkAppConfigVersion(
            @Field("$access_token") String deviceToken,
            @Field("version") String version
    );

    @FormUrlEncoded
    @POST("c/recycling/app/getCarbonWalletConfig")
    Observable<HttpResult<JsonObject>> getCarbonWalletConfig(
            @Field("$access_token") String deviceToken
    );

    /**
     * 获取凭证配置
     *
     * @param deviceToken App Device Token
     */
    @FormUrlEncoded
    @POST("c/recycling/app/getVoucherConfig")
    Observable<HttpResult<JsonObject>> getVoucherConfig(
            @Field("$access_token") String deviceToken
    );

    @FormUrlEncoded
    @POST("c/recycling/app/getPaymentMethod")
    Observable<HttpResult<JsonObject>> getPaymentMethod(
            @Field("$access_token") String deviceToken
    );

    /**
     * 获取设备称重配置
     *
     * @param deviceToken App Device Token
     */
    @FormUrlEncoded
    @POST("c/recycling/app/getWeightSetting")
    Observable<HttpResult<JsonObject>> getWeightSetting(
            @Field("$access_token") String deviceToken
    );

    /**
     * 开箱请求
     *
     * @param boxCode        箱体编码
     * @param rebounderToken 回收机 token
     * @param deviceToken    App Device Token
     */
    @FormUrlEncoded
    @POST("c/recycling/app/recycler/openBoxRequest")
    Observable<HttpResult<JsonObject>> openBoxRequest(
            @Field("boxCode") String boxCode,
            @Field("app_recycler_token") String rebounderToken,
            @Field("$access_token") String deviceToken
    );


    @GET
    @Streaming
    Call<ResponseBody> downLoadJson(@Url String url);


    /**
     * 上报设备运行数据
     *
     * @param deviceToken 设备Token
     * @param orderId     订单id
     * @param data        运行数据
     */
    @FormUrlEncoded
    @POST("c/recycling/app/uploadRunningData")
    Observable<HttpResult<JsonObject>> uploadRunningData(
            @Field("$access_token") String deviceToken,
            @Field("orderId") String orderId,
            @Field("deviceUploadType") String deviceUploadType,
            @Field("data") String data
    );

    /**
     * 上报设备运行日志
     *
     * @param deviceToken 设备Token
     * @param orderId     订单ID
     * @param deviceStatus 设备状态
     * @param reason      操作原因
     * @param preOrderId  上一个订单id
     * @param timestamp   时间戳(毫秒为单位)
     * @param remark      备注
     */
    @FormUrlEncoded
    @POST("c/recycling/app/uploadRunningLog")
    Observable<HttpResult<JsonObject>> uploadRunningLog(
            @Field("$access_token") String deviceToken,
            @Field("orderId") Long orderId,
            @Field("deviceStatus") String deviceStatus, //设备状态
            @Field("reason") String reason, //上报原因
            @Field("preOrderId") Long preOrderId, // 上传之前的orderId
            @Field("timestamp") Long timestamp, // 当下时间戳
            @Field("remark") String remark // 备注
    );

    /**
     * 上报异常数据
     *
     * @param deviceToken  设备Token
     * @param traceId      上报ID
     * @param fromModule   上报者
     * @param errorCode    错误码
     * @param picUrl       图片地址
     */
    @FormUrlEncoded
    @POST("/c/recycling/app/reportExceptionData")
    Observable<HttpResult<JsonObject>> reportExceptionData(
            @Field("$access_token") String deviceToken,
            @Field("reportId") String traceId, // 上报ID
            @Field("fromModule") String fromModule, // 上报模块
            @Field("errorCode") String errorCode, // 错误码
            @Field("picUrl") String picUrl // 图片1
    );

    /**
     * 上报所有模块状态信息
     *
     * @param deviceToken 设备Token
     * @param traceId     上报ID
     * @param data        模块状态数据
     * @param createTime  数据记录时间
     */
    @FormUrlEncoded
    @POST("/c/recycling/app/reportAllModuleStatusData")
    Observable<HttpResult<JsonObject>> reportAllModuleStatusData(
            @Field("$access_token") String deviceToken,
            @Field("reportId") String traceId, // 上报ID
            @Field("data") String data,
            @Field("timestamp") long createTime
    );

    /**
     * 用hl4g路由器的接口获得信号质量
     */
    @GET
    Observable<HttpResult<String>> getHL4GRouterInfo(@Url String url);

    /**
     * 登录td4g路由器获取token
     */
    @GET
    Observable<HttpResult<String>> getTDRouterToken(@Url String url);

    /**
     * 用td4g路由器的接口获得信号质量
     */
    @GET
    Observable<HttpResult<String>> getTD4GRouterInfo(@Url String url, @Query("access_token") String access_token);



    /**
     * Uses the same endpoint as paymentProceed. The two differ only by payLinkReference and
     * mobileNumber versus customerConfirmed.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/bcrs/paymentValidateRequest")
    Observable<HttpResult<JsonObject>> paymentValidateRequest(
            @Field("transactionId") String transactionId,
            @Field("timestamp") String timestamp,
            @Field("rvmSupplierId") String rvmSupplierId,
            @Field("rvmSerialNumber") String rvmSerialNumber,
            @Field("paymentMethod") String paymentMethod,
            @Field("amount") String amount,
            @Field("currency") String currency,
            @Field("payLinkReference") String payLinkReference,
            @Field("mobileNumber") String mobileNumber,
            @Field("$access_token") String deviceToken
    );

    /**
     * 执行付款请求
     *
     * @param transactionId      Unique ID of Rebate Voucher.
     * @param timestamp          Timestamp.
     * @param rvmSupplierId      RVM supplier ID.
     * @param rvmSerialNumber    RVM serial number.
     * @param paymentMethod      Payment method.
     * @param amount             The total rebate voucher amount.
     * @param currency           Currency.
     * @param customerConfirmed  Whether the customer confirmed the payment.
     * @param deviceToken        Device token.
     */
    @FormUrlEncoded
    @POST("c/recycling/app/bcrs/paymentValidateRequest")
    Observable<HttpResult<JsonObject>> paymentProceed(
            @Field("transactionId") String transactionId,
            @Field("timestamp") String timestamp,
            @Field("rvmSupplierId") String rvmSupplierId,
            @Field("rvmSerialNumber") String rvmSerialNumber,
            @Field("paymentMethod") String paymentMethod,
            @Field("amount") String amount,
            @Field("currency") String currency,
            @Field("customerConfirmed") Boolean customerConfirmed,
            @Field("$access_token") String deviceToken
    );

}
