package com.obmelia.walker.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Retrofit service for the user's own data. The server answers a visitor by device_id.
 */
interface UserRequest {

    @GET("/api/user/info")
    fun getUserInfo(): Call<ResponseBody>

    /**
     * Percent chances of the interstitials: bottom_navigation_switch, close_interstitial, back_to_launcher.
     */
    @GET("/api/user/disturbAdsConfig")
    fun getDisturbInterstitialAdsConfig(): Call<ResponseBody>

    @POST("/api/user/switchDoubleCoinsMode")
    @FormUrlEncoded
    fun switchDoubleCoinsMode(@Field("is_open_ads") mode: Int): Call<ResponseBody>

    @POST("/api/user/feedback")
    @FormUrlEncoded
    fun feedback(@Field("content") content: String): Call<ResponseBody>

    @POST("/api/user/invitationCode")
    @FormUrlEncoded
    fun sendInviteCode(
            @Field("task_id") taskId: Int,
            @Field("task_type") taskType: Int,
            @Field("invitation_code") inviteCode: String
    ): Call<ResponseBody>
}
