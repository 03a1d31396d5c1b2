/*
 * Makes one WithdrawRequest service from the shared Retrofit and exposes only its list call,
 * enqueued with the caller's callback.
 */
package com.obmelia.walker.request

import okhttp3.ResponseBody
import retrofit2.Callback

object WithdrawRequestHelper {

    private val request: WithdrawRequest = RequestManager.getRetrofit().create(WithdrawRequest::class.java)

    fun getWithdrawList(callback: Callback<ResponseBody>) {
        request.getWithdrawList().enqueue(callback)
    }
}
