/*
 * On click, shows a double-coins alert. When the alert fires its callback, this asks the server to
 * enable double-coins mode. Only a response with the success code refreshes the interstitial-ad
 * config and the user info, and any other response is ignored.
 */
package com.obmelia.walker.modules.home

import android.view.View
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.modules.home.alert.DoubleCoinsModeAlert
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.obmelia.walker.request.UserRequestHelper

class DoubleCoinsModeClickListener constructor(private val adapter: HomeFragment.HomeAdapter) : View.OnClickListener {
    override fun onClick(view: View?) {
        DoubleCoinsModeAlert(adapter.fragment.activity, false, {
            // Runs only when the alert's callback fires.
            UserRequestHelper.switchDoubleCoinsMode(HomeFragment.DOUBLE_COINS_ENABLE,
                    object : BaseCallback() {
                        override fun onResponseSucceed(resultData: ResultData) {
                            // A response that reaches onResponseSucceed can still carry a failure
                            // code, so the code is checked here.
                            if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE) {
                                adapter.fragment.activity.updateDisturbInterstitialAdsConfig()
                                UserInfoManager.updateUserInfo()
                            }
                        }
                    })
        }, null).apply {
            adapter.fragment.activity.showDialog(this)
        }
    }
}
