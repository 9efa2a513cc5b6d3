/*
 * The Retrofit interface for the server calls, each returning a Single of the response wrapper:
 * SMS and image code requests, mobile login, mobile binding and credit sync.
 */
package com.lormevio.accounting.net;

import com.lormevio.accounting.net.data.ImgCodeData;
import com.lormevio.accounting.net.data.LoginData;
import com.lormevio.accounting.net.data.SyncData;

import java.util.Map;

import io.reactivex.Single;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface JzNetApi {

    /**
     * Fields are form encoded in the body, and Retrofit leaves out a field whose value is null.
     */
    @FormUrlEncoded
    @POST("user/sendSmsCode")
    Single<ApiResponse<ImgCodeData>> sendSmsCode(@Field("mobileNo") String mobileNo, @Field("bizCode") String bizCode,
                                                 @Field("type") String type, @Field("time") long time,
                                                 @Field("sign") String sign, @Field("imgCode") String imgCode);

    @GET("user/getImgCode")
    Single<ApiResponse<ImgCodeData>> getImgCode(@Query("mobileNo") String mobileNo);

    /**
     * Each entry in the map becomes a form field as it stands, so the caller chooses the keys.
     */
    @FormUrlEncoded
    @POST("user/mobileLogin")
    Single<ApiResponse<LoginData>> mobileLogin(@FieldMap Map<String, String> params);

    /**
     * The response is a raw ApiResponse, so its result comes back untyped.
     */
    @FormUrlEncoded
    @POST("user/bindMobile")
    Single<ApiResponse> bindMobile(@Field("cuserid") String userId, @Field("mobileNo") String mobileNo,
                                   @Field("code") String code, @Field("imgCode") String imgCode,
                                   @Field("type") String type);

    /** Sends the credit rows above the anchor (JSON) and gets the rows the server has above it. */
    @FormUrlEncoded
    @POST("sync/credit")
    Single<ApiResponse<SyncData>> syncCredit(@Field("cuserid") String userId, @Field("anchor") long anchor,
                                             @Field("rows") String rows);
}
