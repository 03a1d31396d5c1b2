/*
 * Fills the home adapter's breakthrough list from a response and preloads an ad for each entry
 * whose type pair it recognises. A failed request, or a success with a non-success code, shows an
 * alert. Both paths share the adapter's hasShowNetworkErrorAlert flag, so once it is set neither
 * shows another. On success the data is parsed with Gson and replaces breakthroughList in place,
 * and breakthroughAdapter redraws before the ad loop reads that same list.
 */
package com.obmelia.walker.modules.home

import com.obmelia.walker.common.view.SimpleAlert
import com.obmelia.walker.modules.home.HomeFragment.HomeAdapter
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prinotec.cnadunion.AdPlacementType
import com.prinotec.cnadunion.AdVenderType
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAdManager

import org.json.JSONArray

class BreakthroughListCallback(private val adapter: HomeAdapter) : BaseCallback() {

    override fun onResponseFailed() {
        super.onResponseFailed()
        // The flag is checked and set here as well as in onResponseSucceed, so a network failure
        // after a bad code, or the reverse, stays silent.
        if (!adapter.hasShowNetworkErrorAlert) {
            var alert = SimpleAlert(
                adapter.fragment.activity,
                "网络异常，可以尝试下拉刷新哦~",
                "知道了"
            )
            adapter.fragment.activity.showDialog(alert)
            adapter.hasShowNetworkErrorAlert = true
        }
    }

    override fun onResponseSucceed(resultData: ResultData) {
        // A non-zero code shows the alert. Its data is an empty JSONObject, so the cast below fails
        // and BaseCallback hands over to onResponseFailed, which leaves the list as it was.
        if (!adapter.hasShowNetworkErrorAlert && resultData.code != RequestManager.REQUEST_SUCCESS_CODE) {
            var alert = SimpleAlert(
                adapter.fragment.activity,
                "请求异常，您可以尝试下拉刷新哦~",
                "知道了"
            )
            adapter.fragment.activity.showDialog(alert)
            adapter.hasShowNetworkErrorAlert = true
        }

        var jsonArray = resultData.data as JSONArray
        val infoList = Gson().fromJson<List<BreakthroughInfo>>(
            jsonArray.toString(),
            object : TypeToken<List<BreakthroughInfo>>() {}.type
        )
        // Clearing and refilling changes breakthroughList in place instead of assigning a new
        // list, and notifyDataSetChanged then redraws the nested adapter.
        adapter.breakthroughList.clear()
        adapter.breakthroughList.addAll(infoList)
        adapter.breakthroughAdapter.notifyDataSetChanged()

        // preload the ads of the breakthroughs that are not done yet
        for (it in adapter.breakthroughList) {
            // Entries with status 0 get no preload. Other entries are matched first on adType and
            // then on vendorType, and any pair outside interstitial or reward video with TT or QQ
            // is skipped.
            if (it.status == 0) {
                continue
            }
            // Both fields pick the placement key: for example, REWARD_VIDEO with QQ gives
            // breakthrough_reward_video_qq. Each matching entry calls preloadAd, so duplicate
            // pairs preload the same key again.
            if (it.adType == AdPlacementType.INTERSTITIAL.typeId) {
                if (it.vendorType == AdVenderType.TT.typeId) {
                    HBInterstitialAdManager.preloadAd(
                        adapter.fragment.activity,
                        "breakthrough_interstitial_tt"
                    )
                } else if (it.vendorType == AdVenderType.QQ.typeId) {
                    HBInterstitialAdManager.preloadAd(
                        adapter.fragment.activity,
                        "breakthrough_interstitial_qq"
                    )
                }
            } else if (it.adType == AdPlacementType.REWARD_VIDEO.typeId) {
                if (it.vendorType == AdVenderType.TT.typeId) {
                    HBInterstitialAdManager.preloadAd(
                        adapter.fragment.activity,
                        "breakthrough_reward_video_tt"
                    )
                } else if (it.vendorType == AdVenderType.QQ.typeId) {
                    HBInterstitialAdManager.preloadAd(
                        adapter.fragment.activity,
                        "breakthrough_reward_video_qq"
                    )
                }
            }
        }
    }
}
