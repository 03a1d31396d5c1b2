/*
 * Wraps three of UserRequest's calls around one service instance, made from the shared Retrofit
 * when the object is first used; each call is enqueued, so its callback answers asynchronously.
 */
package com.obmelia.walker.request

import okhttp3.ResponseBody
import retrofit2.Callback

object UserRequestHelper {
    private val request: UserRequest = RequestManager.getRetrofit().create(UserRequest::class.java)

    fun getUserInfo(callback: Callback<ResponseBody>) {
        request.getUserInfo().enqueue(callback)
    }

    fun getDisturbInterstitialAdsConfig(callback: Callback<ResponseBody>) {
        request.getDisturbInterstitialAdsConfig().enqueue(callback)
    }

    /**
     * mode: 1 turns the double-coins mode on, 0 off.
     */
    fun switchDoubleCoinsMode(mode: Int, callback: Callback<ResponseBody>) {
        request.switchDoubleCoinsMode(mode).enqueue(callback)
    }
}
