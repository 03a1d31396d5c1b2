/*
 * Wraps the prize-draw endpoints in helpers that enqueue each call on one service built from the
 * shared Retrofit and hand the outcome to the caller's callback. The claim and list calls choose
 * the member or visitor endpoint from the login state at the moment of the call.
 */
package com.obmelia.walker.request

import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import okhttp3.ResponseBody
import retrofit2.Callback

object LuckDrawRequestHelper {
    private val request: LuckDrawRequest =
        RequestManager.getRetrofit().create(LuckDrawRequest::class.java)

    fun getLuckDrawReward(callback: Callback<ResponseBody>) {
        if (UserInfoManager.isLogin) {
            request.getLuckDrawReward().enqueue(callback)
        }else{
            request.getVisitorLuckDrawReward().enqueue(callback)
        }
    }

    fun getLuckDrawInfo(callback: Callback<ResponseBody>) {
        if (UserInfoManager.isLogin) {
            request.getLuckDrawInfo().enqueue(callback)
        } else {
            request.getVisitorLuckDrawInfo().enqueue(callback)
        }
    }

    /**
     * The winner feed and the video call use a single endpoint whatever the login state.
     */
    fun getLuckDrawWinnerInfo(callback: Callback<ResponseBody>) {
        request.getLuckDrawWinnerInfo().enqueue(callback)
    }

    fun luckDrawWatchVideo(callback: Callback<ResponseBody>) {
        request.luckDrawWatchVideo().enqueue(callback)
    }
}
