/*
 * Enqueues step-challenge calls on a service built from the shared Retrofit and passes the
 * callback straight through. Only the challenge info call switches between the member and visitor
 * endpoint by login state. Every request still passes through the signing interceptor in
 * RequestManager.
 */
package com.obmelia.walker.request

import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import okhttp3.ResponseBody
import retrofit2.Callback

object MatchRequestHelper {
    private val request: MatchRequest =
        RequestManager.getRetrofit().create(MatchRequest::class.java)

    fun getMatchInfo(callback: Callback<ResponseBody>) {
        if (UserInfoManager.isLogin) {
            request.getMatchInfo().enqueue(callback)
        } else {
            request.getVisitorMatchInfo().enqueue(callback)
        }
    }

    /**
     * Steps are not checked here, so zero, negative or very large counts are sent as given.
     */
    fun reportSteps(
        steps: Int,
        callback: Callback<ResponseBody>
    ) {
        request.reportSteps(steps).enqueue(callback)
    }

    fun getMatchRecordList(callback: Callback<ResponseBody>) {
        request.getMatchRecordList().enqueue(callback)
    }

    fun joinMatch(
        type: Int,
        callback: Callback<ResponseBody>
    ) {
        request.joinMatch(type).enqueue(callback)
    }

    fun fetchChallengeCoins(callback: Callback<ResponseBody>) {
        request.fetchChallengeCoins().enqueue(callback)
    }
}
