/*
 * Accepts a successful response and ignores its data, while failures get BaseCallback's inherited
 * handling.
 */
package com.obmelia.walker.modules.home

import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.ResultData

class OnResumeCallback : BaseCallback() {
    override fun onResponseSucceed(resultData: ResultData) {
    }
}
