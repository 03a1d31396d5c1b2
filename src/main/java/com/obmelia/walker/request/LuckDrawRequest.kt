/*
 * Declares the Retrofit endpoints for the prize draw. There are member and visitor variants for
 * loading the prize list and for claiming a prize, plus the winner feed and a watch-video call.
 * Each returns the raw response body.
 */
package com.obmelia.walker.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface LuckDrawRequest {
    /**
     * Retrofit refuses a form-encoded method that has no field, so this empty placeholder lets the
     * call post with no real data.
     */
    @FormUrlEncoded
    @POST("/api/task/fetchPrizeByAuth")
    fun getLuckDrawReward(
        @Field("placeholder") placeholder: String = ""
    ): Call<ResponseBody>

    @GET("/api/task/prizeListByAuth")
    fun getLuckDrawInfo(): Call<ResponseBody>
    
    @GET("/api/task/prizeLamp")
    fun getLuckDrawWinnerInfo(): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/task/prizeWatchVideo")
    fun luckDrawWatchVideo(
        @Field("placeholder") placeholder: String = ""
    ): Call<ResponseBody>

    @GET("/api/task/prizeList")
    fun getVisitorLuckDrawInfo(): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/task/fetchPrize")
    fun getVisitorLuckDrawReward(
        @Field("placeholder") placeholder: String = ""
    ): Call<ResponseBody>
}
