/*
 * Declares the endpoint that reports a device push token, with an integer brand type, as form
 * fields.
 */
package com.obmelia.walker.request;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import okhttp3.ResponseBody;
import retrofit2.Call;

public interface PushRequest {
    @POST("/api/reportPushToken")
    @FormUrlEncoded
    Call<ResponseBody> reportPushToken(@Field("brandType") int brandType, @Field("pushToken") String pushToken);
}
