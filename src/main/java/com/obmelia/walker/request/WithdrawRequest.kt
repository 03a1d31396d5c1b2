/*
 * Retrofit declarations for withdrawing: fetching the list of tiers, asking for one tier as a
 * form-encoded post, and fetching the withdraw history.
 */
package com.obmelia.walker.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface WithdrawRequest {

    @GET("/api/withdraw/list")
    fun getWithdrawList(): Call<ResponseBody>

    /**
     * money is the tier's name, e.g. "0.3" for 0.3 yuan.
     */
    @POST("/api/withdraw")
    @FormUrlEncoded
    fun withdraw(@Field("money") money: String): Call<ResponseBody>

    @GET("/api/withdraw/history")
    fun getWithdrawHistory(): Call<ResponseBody>
}
