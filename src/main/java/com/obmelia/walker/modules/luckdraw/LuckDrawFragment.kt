/*
 * The draw state lives in three fields filled by the info request: the prize list read by
 * PrizeAdapter, leftTimes, and the fragment count text, which refreshChances turns into the label
 * and button text. Info is fetched when the view is created, after a refused draw and on user-info
 * or fragment events, while a successful draw or video sets leftTimes itself. The bottom ad is
 * loaded at start when its placement is on and again on AdEnableEvent, each new ad replacing the
 * one before.
 */
package com.obmelia.walker.modules.luckdraw

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.obmelia.walker.Constants
import com.obmelia.walker.MainActivity
import com.obmelia.walker.R
import com.obmelia.walker.common.AdEnableEvent
import com.obmelia.walker.common.HuaweiFragmentChangedEvent
import com.obmelia.walker.common.UserInfoChangedEvent
import com.obmelia.walker.modules.earn.TaskId
import com.obmelia.walker.modules.earn.getTaskId
import com.obmelia.walker.modules.earn.getTaskType
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.LuckDrawRequestHelper
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBAdParams
import com.prinotec.cnadunion.adtype.express.HBExpressAd
import com.prinotec.cnadunion.adtype.express.HBExpressAdListener
import com.prinotec.cnadunion.adtype.express.HBExpressAdManager
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.utils.HBDisplayUtil
import kotlinx.android.synthetic.main.fragment_luck_draw.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * The luck-draw tab: the prize slots and the draws left today, the winners' line, and a draw
 * button. The server picks the prize; it is then collected like a task's coins through
 * MainActivity.getCoins, which shows the coins or the fragments won. With no draw left the button
 * offers a reward video for one more.
 */
class LuckDrawFragment : Fragment() {

    /**
     * Set in onAttach; the cast throws when the fragment is hosted by any other activity.
     */
    private lateinit var activity: MainActivity
    /**
     * The ad now shown, released when a newer one replaces it or when the view is destroyed.
     */
    private var expressAd: HBExpressAd? = null

    private val prizeList = ArrayList<LuckDrawData>()
    private val prizeAdapter = PrizeAdapter()
    /**
     * Draws left today as last reported by the server; 0 or less turns the button into the video
     * offer.
     */
    private var leftTimes = 0
    /**
     * Held as owned/target, e.g. fragment 3 and fragmentTarget 10 give "3/10".
     */
    private var fragmentText = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered with the view and unregistered in onDestroyView, so the handlers, which
        // update views and load ads, only run while the view exists.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_luck_draw, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        // The ad lives no longer than the view it was shown in.
        expressAd?.release()
    }

    override fun onResume() {
        super.onResume()
        // Light status bar icons for this tab, set again on each resume over BaseActivity's dark
        // default.
        ImmersionBar.with(this).statusBarDarkFont(false).init()
        HBAnalytics.logEvent(activity, "luck_draw_fragment", "viewed")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Four slots a row; e.g. 8 prizes fill two rows.
        prizeRecyclerView?.layoutManager = GridLayoutManager(activity, 4)
        prizeRecyclerView?.adapter = prizeAdapter
        // A marquee only scrolls while its view is selected.
        winnersTextView?.isSelected = true
        drawButton?.setOnClickListener { draw() }

        requestLuckDrawInfo()
        requestWinnerInfo()
        // The placement check applies only here; AdEnableEvent loads the ad without it.
        if (HBExpressAdManager.isAdPlacementEnable(Constants.AD_PLACEMENT_EXPRESS_LUCK_DRAW_BOTTOM)) {
            loadExpressAd()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoChangedEvent) {
        requestLuckDrawInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: HuaweiFragmentChangedEvent) {
        requestLuckDrawInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AdEnableEvent) {
        loadExpressAd()
    }

    private fun requestLuckDrawInfo() {
        LuckDrawRequestHelper.getLuckDrawInfo(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // On a failure code the old list and counts stay as they were.
                if (resultData.code != RequestManager.REQUEST_SUCCESS_CODE) {
                    return
                }
                val data = resultData.data as JSONObject
                prizeList.clear()
                // A missing list parses as an empty array, so the grid clears instead of the parse
                // failing.
                prizeList.addAll(Gson().fromJson(data.optJSONArray("list")?.toString() ?: "[]", Array<LuckDrawData>::class.java))
                prizeAdapter.notifyDataSetChanged()
                leftTimes = data.optInt("leftTimes")
                // A missing fragment shows as "0" and a missing target as 0 from optInt, giving
                // "0/0".
                fragmentText = "${data.optString("fragment", "0")}/${data.optInt("fragmentTarget")}"
                refreshChances()
            }
        })
    }

    private fun requestWinnerInfo() {
        LuckDrawRequestHelper.getLuckDrawWinnerInfo(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // Anything but a JSON array leaves the line unchanged; the names are joined with
                // eight spaces between them.
                val winners = resultData.data as? JSONArray ?: return
                winnersTextView?.text = (0 until winners.length()).joinToString("        ") { winners.optString(it) }
            }
        })
    }

    private fun refreshChances() {
        chancesTextView?.text = "今日剩余抽奖次数：${leftTimes}次    碎片：$fragmentText"
        // The same button either draws or offers the video, chosen from leftTimes at each refresh.
        drawButton?.text = if (leftTimes > 0) "抽奖" else "看视频再抽一次"
    }

    private fun draw() {
        // With no draw left, a tap plays a reward video; watchVideo then runs and asks the server
        // for one more draw.
        if (leftTimes <= 0) {
            activity.loadRewardVideoAd({ watchVideo() }, TaskId.LUCK_DRAW)
            return
        }
        HBAnalytics.logEvent(activity, "luck_draw", "draw_button", "clicked")
        LuckDrawRequestHelper.getLuckDrawReward(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                if (resultData.code != RequestManager.REQUEST_SUCCESS_CODE) {
                    Toast.makeText(activity, resultData.msg, Toast.LENGTH_LONG).show()
                    // Reloads info so leftTimes and the prizes match the server after a refused
                    // draw.
                    requestLuckDrawInfo()
                    return
                }
                val data = resultData.data as JSONObject
                val prize = Gson().fromJson(data.toString(), LuckDrawData::class.java)
                leftTimes = data.optInt("leftTimes")
                refreshChances()
                // The prize's position field, not its list index, is matched against each slot's
                // position when binding.
                prizeAdapter.selectedPosition = prize.position
                prizeAdapter.notifyDataSetChanged()
                // Reloads the winners line after every successful draw.
                requestWinnerInfo()
                // The prize is paid like a task; getCoins shows the coins or fragments won.
                activity.getCoins(getTaskType(prize.taskType), getTaskId(prize.taskId))
            }
        })
    }

    private fun watchVideo() {
        LuckDrawRequestHelper.luckDrawWatchVideo(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                if (resultData.code != RequestManager.REQUEST_SUCCESS_CODE) {
                    Toast.makeText(activity, resultData.msg, Toast.LENGTH_LONG).show()
                    return
                }
                // Only leftTimes changes; the button goes back to drawing once it is above 0.
                leftTimes = (resultData.data as JSONObject).optInt("leftTimes")
                refreshChances()
            }
        })
    }

    private fun loadExpressAd() {
        val adPlacementId = Constants.AD_PLACEMENT_EXPRESS_LUCK_DRAW_BOTTOM
        // Ad width in dp is the screen less 24 dp a side: e.g. 1080 px at density 3 is 936 px
        // after the margins, so 312 dp.
        val width = HBDisplayUtil.px2Dp(activity, HBDisplayUtil.screenWidth(activity) - HBDisplayUtil.dp2Px(activity, 24F) * 2)
        HBAnalytics.logEvent(activity, "ad", adPlacementId, "load")
        HBExpressAdManager.loadAd(activity, adPlacementId, object : HBAdLoadListener<HBExpressAd> {
            override fun onSucceed(ad: HBExpressAd) {
                // If the view has gone by the time the ad arrives, it is not shown or kept.
                val container = adContainer ?: return
                container.removeAllViews()
                // Releases the previous ad first, since AdEnableEvent can load a second one while
                // the first is still shown.
                expressAd?.release()
                expressAd = ad
                ad.show(container, object : HBExpressAdListener {
                    override fun onAdClicked() {
                        // Each callback logs twice: once under the vendor's name and once under
                        // the general ad category.
                        HBAnalytics.logEvent(activity, "ad_" + ad.adInfo.adVendorTypeName, adPlacementId, "clicked")
                        HBAnalytics.logEvent(activity, "ad", adPlacementId, "clicked")
                    }

                    override fun onAdFailed(message: String) {
                        HBAnalytics.logEvent(activity, "ad_" + ad.adInfo.adVendorTypeName, adPlacementId, "failed")
                        HBAnalytics.logEvent(activity, "ad", adPlacementId, "failed")
                    }

                    override fun onAdViewed() {
                        HBAnalytics.logEvent(activity, "ad_" + ad.adInfo.adVendorTypeName, adPlacementId, "viewed")
                        HBAnalytics.logEvent(activity, "ad", adPlacementId, "viewed")
                    }
                }, activity)
            }

            override fun onFailed(message: String) {
                HBAnalytics.logEvent(activity, "ad", adPlacementId, "ad_failed")
            }
        }, HBAdParams(width, 0f))
    }

    /**
     * Reads the fragment's prizeList directly, so notifyDataSetChanged must follow any change to
     * that list or to selectedPosition.
     */
    inner class PrizeAdapter : RecyclerView.Adapter<PrizeAdapter.ViewHolder>() {
        /** The slot last drawn, highlighted; -1 for none. */
        var selectedPosition = -1

        override fun getItemCount(): Int = prizeList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_luck_draw_prize, parent, false)
        )

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val prize = prizeList[position]
            // type 1 pays coins, type 2 fragments
            holder.prizeTextView.text = if (prize.type == 2) "${prize.fragment}个碎片" else "${prize.coins}金币"
            // Only the slot whose position equals selectedPosition is selected; -1 selects none.
            holder.prizeTextView.isSelected = prize.position == selectedPosition
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val prizeTextView: TextView = itemView.findViewById(R.id.prizeTextView)
        }
    }
}
