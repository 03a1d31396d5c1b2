/*
 * Declares the Retrofit endpoints for login and account binding, either by WeChat authorization
 * code or by phone number with a verification code and its signature. Each returns the raw
 * ResponseBody.
 */
package com.obmelia.walker.request;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import okhttp3.ResponseBody;
import retrofit2.http.FormUrlEncoded;

public interface LoginRequest {
    @POST("/api/auth/weixin")
    @FormUrlEncoded
    Call<ResponseBody> weixinLogin(@Field("code") String code);

    @FormUrlEncoded
    @POST("/api/user/bound-weixin")
        //绑定微信
    Call<ResponseBody> weixinBind(@Field("code") String code);

    /**
     * code_sign travels with the SMS code; phoneLogin sends the same three fields.
     */
    @FormUrlEncoded
    @POST("/api/user/bound-phone")
        //绑定手机号
    Call<ResponseBody> phoneBind(@Field("phone") String phone, @Field("code") String code,
                                @Field("code_sign") String codeSign);

    /**
     * The only GET here; the phone number goes in the query string.
     */
    @GET("/api/message/sendV2")
        //发送验证码
    Call<ResponseBody> getVerifyCode(@Query("phone") String phone);

    @FormUrlEncoded
    @POST("/api/user/login")
        //手机号登录
    Call<ResponseBody> phoneLogin(@Field("phone") String phone, @Field("code") String code,
                                 @Field("code_sign") String codeSign);

    @FormUrlEncoded
    @POST("/api/user/force-bound-phone")
        //强制绑定手机号
    Call<ResponseBody> forceBindPhone(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("/api/user/force-bound-weixin")
        //强制绑定微信
    Call<ResponseBody> forceBindWeixin(@Field("weixin_id") String weixin_id);

    /**
     * A POST with no fields, so it needs no FormUrlEncoded.
     */
    @POST("/api/check-login-status")
        //检查登录状态
    Call<ResponseBody> checkLoginStatus();

}
