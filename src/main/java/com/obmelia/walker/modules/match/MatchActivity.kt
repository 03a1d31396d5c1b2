/*
 * Runs the daily step-challenge screen. It fetches the match snapshot from the server, fills the
 * fields from it, and draws the coin figures for the selected tier, a button label that depends on
 * the status, and a countdown to the end of the day. The snapshot is fetched again when the
 * countdown ends, when a UserInfoChangedEvent arrives, and after a join or coin claim succeeds.
 * The entry button acts on the last status received: joining goes through a reward video when that
 * placement is enabled, claiming shows a coins dialog that may chain an interstitial, and the
 * remaining states only show a toast. Each onResume reports today's steps, and onDestroy
 * unregisters from EventBus, cancels the timer and releases the held ads.
 */
package com.obmelia.walker.modules.match

import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.obmelia.walker.BaseActivity
import com.obmelia.walker.Constants.INSTANCE as Constants
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.common.DebugLog
import com.obmelia.walker.common.SingleTopIntent
import com.obmelia.walker.common.UserInfoChangedEvent
import com.obmelia.walker.common.view.SimpleAlert
import com.obmelia.walker.modules.earn.TaskId
import com.obmelia.walker.modules.home.alert.GetCoinsSuccessAlert
import com.obmelia.walker.modules.login.LoginPathChooseActivity
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.MatchRequestHelper
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.obmelia.walker.walk.WalkManager.INSTANCE as WalkManager
import com.gyf.immersionbar.ImmersionBar
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBAdParams
import com.prinotec.cnadunion.adtype.express.HBExpressAd
import com.prinotec.cnadunion.adtype.express.HBExpressAdListener
import com.prinotec.cnadunion.adtype.express.HBExpressAdManager
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAd
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAdListener
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAdManager
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAd
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAdListener
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.utils.HBDateUtil
import com.prinotec.cnframework.utils.HBDisplayUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * The fields hold the last server snapshot plus the tab choice, and the listeners built in
 * onCreate read them when clicked. A click before the first successful response therefore sees
 * status 0, which is STATUS_UNJOIN, and zero coin values.
 */
class MatchActivity : BaseActivity() {
    /**
     * At most one countdown is kept here: requestMatchInfo cancels the old one before assigning a
     * new one, and onDestroy cancels whatever is left.
     */
    private var timer: CountDownTimer? = null

    /**
     * Starts at 1 to match tab1 and is set to 1 or 2 by the tab listeners. It is the value sent to
     * joinMatch and picks which coin pair requestMatchInfo writes into desc1.
     */
    private var selectedType = 1 // 本次参赛活动类型

    private var joinType = 1 // 实际参赛活动类型

    /**
     * Filled from the response's "period" and handed to MatchEnterSuccessAlert; it stays empty
     * until the first successful response.
     */
    private var stage = "" // 活动期号

    /**
     * Holds one of the STATUS_ values from the response. It drives both the button label in
     * requestMatchInfo and the action taken by the entry button.
     */
    private var status: Int = 0
    /**
     * Kept so showInterstitialAd can release the earlier instance when a new one loads, and
     * onDestroy can release the last one.
     */
    private var interstitialAd: HBInterstitialAd? = null

    /**
     * Released in onDestroy; loadExpressAd assigns it when an ad loads.
     */
    private var expressAd: HBExpressAd? = null

    /**
     * The per-tier coin figures from the last response. The tab listeners rebuild desc1 from
     * these, so tapping a tab before any response shows zeros.
     */
    private var typeOneJoinCoins = 0

    private var typeOneSuccessCoins = 0

    private var typeTwoJoinCoins = 0

    private var typeTwoSuccessCoins = 0

    /**
     * Loads an interstitial for adPlacement and shows it as soon as it arrives. A load failure
     * requests a preload and calls failedListener. A show failure also calls failedListener, so a
     * caller may get that callback from either stage. closeListener runs only after the ad is
     * closed. The single caller in this class passes neither listener.
     */
    private fun showInterstitialAd(adPlacement: String, closeListener: (() -> Unit)? = null, failedListener: (() -> Unit)? = null) {
        HBAnalytics.logEvent(this, "ad", adPlacement, "load")
        HBInterstitialAdManager.loadAd(this, adPlacement, object : HBAdLoadListener<HBInterstitialAd> {
            override fun onFailed(message: String) {
                // Asks the manager to preload this placement after a failed load, the same request
                // made after a close.
                HBInterstitialAdManager.preloadAd(this@MatchActivity, adPlacement)
                HBAnalytics.logEvent(this@MatchActivity, "ad", adPlacement, "failed")
                failedListener?.invoke()
            }

            override fun onSucceed(interstitialAd: HBInterstitialAd) {
                // The earlier interstitial is released before the field is overwritten, because
                // once the reference is replaced nothing here could release it.
                this@MatchActivity.interstitialAd?.release()
                this@MatchActivity.interstitialAd = interstitialAd
                this@MatchActivity.interstitialAd?.show(object : HBInterstitialAdListener {
                    override fun onAdClicked() {
                        // Each ad event is logged twice: once under a category carrying the vendor
                        // type name, once under the generic "ad" category. The same pattern
                        // repeats for every callback below.
                        HBAnalytics.logEvent(this@MatchActivity, "ad_${interstitialAd.adInfo.adVendorTypeName}", adPlacement, "clicked")
                        HBAnalytics.logEvent(this@MatchActivity, "ad", adPlacement, "clicked")
                    }

                    override fun onAdClosed() {
                        HBInterstitialAdManager.preloadAd(this@MatchActivity, adPlacement)
                        HBAnalytics.logEvent(this@MatchActivity, "ad_${interstitialAd.adInfo.adVendorTypeName}", adPlacement, "closed")
                        HBAnalytics.logEvent(this@MatchActivity, "ad", adPlacement, "closed")
                        closeListener?.invoke()
                    }

                    override fun onAdFailed(message: String) {
                        HBAnalytics.logEvent(this@MatchActivity, "ad_${interstitialAd.adInfo.adVendorTypeName}", adPlacement, "failed")
                        HBAnalytics.logEvent(this@MatchActivity, "ad", adPlacement, "failed")
                        failedListener?.invoke()
                    }

                    override fun onAdViewed() {
                        HBAnalytics.logEvent(this@MatchActivity, "ad_${interstitialAd.adInfo.adVendorTypeName}", adPlacement, "viewed")
                        HBAnalytics.logEvent(this@MatchActivity, "ad", adPlacement, "viewed")
                    }
                }, this@MatchActivity)
            }
        })
    }

    /**
     * All click handlers are wired before the first requestMatchInfo, and they read the fields
     * when clicked, not when created. EventBus registration here is paired with unregistration in
     * onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_match)
        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.toolbarTitle).text = "挑战赛"
        // The match record screen needs a logged-in user. Otherwise a prompt is shown whose
        // confirm opens the login path screen; cancel does nothing further.
        findViewById<ImageView>(R.id.matchRecordButton).setOnClickListener {
            if (UserInfoManager.isLogin()) {
                startActivity(SingleTopIntent(this, MatchRecordActivity::class.java))
            } else {
                SimpleAlert(this, "查看参赛记录需要登录哦", "去登录", "取消").run {
                    confirmListener = {
                        startActivity(SingleTopIntent(this@MatchActivity, LoginPathChooseActivity::class.java))
                    }
                    showDialog(this)
                }

            }

        }
        findViewById<ImageView>(R.id.matchRuleButton).setOnClickListener {
            startActivity(SingleTopIntent(this, MatchRuleActivity::class.java))
        }
        // The login check comes first. Only a logged-in user reaches the dispatch on the last
        // status from the server.
        findViewById<TextView>(R.id.entryButton).setOnClickListener {
            if (!UserInfoManager.isLogin()) {
                SimpleAlert(this, "参加挑战赛需要登录哦", "去登录", "取消").run {
                    confirmListener = {
                        startActivity(SingleTopIntent(this@MatchActivity, LoginPathChooseActivity::class.java))
                    }
                    showDialog(this)
                }
                return@setOnClickListener
            }
            // If status holds a value not listed here, the click does nothing because the when has
            // no else branch. The join path for STATUS_UNJOIN and STATUS_UNCOMPLETED is repeated
            // unchanged for STATUS_COMPLETED.
            when (status) {
                STATUS_UNJOIN, STATUS_UNCOMPLETED -> {
                    // With the reward video placement enabled, joinMatch is sent only from
                    // onRewardVerify. A load failure, a play failure or a close before
                    // verification sends no join request.
                    if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
                        loadRewardVideoAd({
                            // The join sends the currently selected tab's type, not joinType from
                            // the server.
                            MatchRequestHelper.joinMatch(selectedType, object : BaseCallback() {
                                override fun onResponseSucceed(resultData: ResultData) {
                                    // On success, the returned balance replaces the local coin
                                    // count (0 if "coins" is absent), and the enter-success dialog
                                    // shows incr_coins for the current stage. The snapshot is then
                                    // fetched again so the button reflects the server's new
                                    // status.
                                    if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE) {
                                        val data = resultData.data as JSONObject
                                        val currentCoins = data.optInt("coins", 0)
                                        UserInfoManager.setCoins(currentCoins)
                                        val matchEnterSuccess = MatchEnterSuccessAlert(stage,
                                                data.optInt("incr_coins"), this@MatchActivity)
                                        showDialog(matchEnterSuccess)
                                        requestMatchInfo()
                                    } else {
                                        // A non-success code shows the server's message and leaves
                                        // status unchanged, so the next click tries the join
                                        // again.
                                        Toast.makeText(this@MatchActivity, resultData.msg, Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                        }, TaskId.MATCH)
                    } else {
                        // Same join handling as the video path, sent immediately because the
                        // reward video placement is disabled.
                        MatchRequestHelper.joinMatch(selectedType, object : BaseCallback() {
                            override fun onResponseSucceed(resultData: ResultData) {
                                if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE) {
                                    val data = resultData.data as JSONObject
                                    val currentCoins = data.optInt("coins", 0)
                                    UserInfoManager.setCoins(currentCoins)
                                    val matchEnterSuccess = MatchEnterSuccessAlert(stage, data.optInt("incr_coins"), this@MatchActivity)
                                    showDialog(matchEnterSuccess)
                                    requestMatchInfo()
                                } else {
                                    Toast.makeText(this@MatchActivity, resultData.msg, Toast.LENGTH_LONG).show()
                                }
                            }
                        })
                    }
                }
                // The states between joining and settlement only show a reminder toast; no request
                // is made.
                STATUS_JOIN -> { // 已参加，进行中
                    Toast.makeText(this@MatchActivity, "报名成功，记得明天来参赛哦~", Toast.LENGTH_LONG).show()
                }
                STATUS_MATCHING -> {
                    Toast.makeText(this@MatchActivity, "挑战进行中，加油哦~", Toast.LENGTH_LONG).show()
                }
                STATUS_REPORTED -> {
                    Toast.makeText(this@MatchActivity, "挑战已达标，记得明天来领取金币哦~", Toast.LENGTH_LONG).show()
                }
                STATUS_WAITING_FETCH -> {
                    // Claims the settled reward. No tier type is sent, unlike joinMatch.
                    MatchRequestHelper.fetchChallengeCoins(object : BaseCallback() {
                        override fun onResponseSucceed(resultData: ResultData) {
                            if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE) {
                                val data = resultData.data as JSONObject
                                val currentCoins = data.optInt("coins", 0)
                                UserInfoManager.setCoins(currentCoins)
                                val getCoinsDialog = GetCoinsSuccessAlert(this@MatchActivity, data.optInt("incr_coins"), false)
                                val userInfo = UserInfoManager.userInfo
                                // The interstitial on dialog close is wired only when the user has
                                // doubleCoinsModeEnable equal to 1 and the close_interstitial
                                // placement is enabled; otherwise closing the dialog triggers
                                // nothing more. A null userInfo also skips it.
                                if (userInfo != null && userInfo.doubleCoinsModeEnable == 1
                                        && HBInterstitialAdManager.isAdPlacementEnable("close_interstitial")) {
                                    getCoinsDialog.setCloseButtonClickedListener {
                                        showInterstitialAd("close_interstitial")
                                    }
                                }
                                getCoinsDialog.ownerActivity = this@MatchActivity
                                showDialog(getCoinsDialog)
                                // Fetching again after the claim lets the button move on from the
                                // claim state, to whatever the server now reports.
                                requestMatchInfo()
                            } else {
                                Toast.makeText(this@MatchActivity, resultData.msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    })
                }
                // After the reward has been claimed, the button offers a new challenge using the
                // same join path, with reward video when enabled.
                STATUS_COMPLETED -> {
                    if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
                        loadRewardVideoAd({
                            MatchRequestHelper.joinMatch(selectedType, object : BaseCallback() {
                                override fun onResponseSucceed(resultData: ResultData) {
                                    if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE) {
                                        val data = resultData.data as JSONObject
                                        val currentCoins = data.optInt("coins", 0)
                                        UserInfoManager.setCoins(currentCoins)
                                        val matchEnterSuccess = MatchEnterSuccessAlert(stage,
                                                data.optInt("incr_coins"), this@MatchActivity)
                                        showDialog(matchEnterSuccess)
                                        requestMatchInfo()
                                    } else {
                                        Toast.makeText(this@MatchActivity, resultData.msg, Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                        }, TaskId.MATCH)
                    } else {
                        MatchRequestHelper.joinMatch(selectedType, object : BaseCallback() {
                            override fun onResponseSucceed(resultData: ResultData) {
                                if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE) {
                                    val data = resultData.data as JSONObject
                                    val currentCoins = data.optInt("coins", 0)
                                    UserInfoManager.setCoins(currentCoins)
                                    val matchEnterSuccess = MatchEnterSuccessAlert(stage, data.optInt("incr_coins"), this@MatchActivity)
                                    showDialog(matchEnterSuccess)
                                    requestMatchInfo()
                                } else {
                                    Toast.makeText(this@MatchActivity, resultData.msg, Toast.LENGTH_LONG).show()
                                }
                            }
                        })
                    }
                }
            }
        }
        // Selecting a tab gives it the gradient shader and the white background. The other tab
        // gets its shader removed, the unselected text colour and the green background. desc1 and
        // step2Title are then rewritten for the chosen tier.
        findViewById<TextView>(R.id.tab1).setOnClickListener {
            selectedType = 1
            // The text gradient runs vertically from colorPrimary to colorAccent over the height
            // of the tab's text size. CLAMP fills with the end colors beyond that span.
            val gradient = LinearGradient(0f, 0f, 0f, findViewById<TextView?>(R.id.tab1)?.textSize
                    ?: 0f,
                    HBApplication.context.resources.getColor(R.color.colorPrimary),
                    HBApplication.context.resources.getColor(R.color.colorAccent), Shader.TileMode.CLAMP)
            findViewById<TextView>(R.id.tab1).paint.shader = gradient
            findViewById<TextView>(R.id.tab1).setBackgroundResource(R.drawable.shape_arc_rect_white_top_15dp)

            // The shader has to be cleared because a paint shader takes precedence over the text
            // colour; without this the deselected tab would keep drawing the gradient.
            findViewById<TextView>(R.id.tab2).paint.shader = null
            findViewById<TextView>(R.id.tab2).setTextColor(resources.getColor(R.color.tab_unselected_color))
            findViewById<TextView>(R.id.tab2).setBackgroundResource(R.drawable.shape_arc_rect_green_top_15dp)
            findViewById<TextView>(R.id.desc1).text = "报名+${typeOneJoinCoins}金币    达标预估+${typeOneSuccessCoins}金币"
            // Matches MATCH_STEP1 but is written as a literal, so changing the constant does not
            // change this label.
            findViewById<TextView>(R.id.step2Title).text = "完成1000步"
        }
        // Mirror of the tab1 listener for the second tier: selectedType becomes 2 and the styles
        // are swapped the other way.
        findViewById<TextView>(R.id.tab2).setOnClickListener {
            selectedType = 2

            findViewById<TextView>(R.id.tab1).paint.shader = null
            findViewById<TextView>(R.id.tab1).setTextColor(resources.getColor(R.color.tab_unselected_color))
            findViewById<TextView>(R.id.tab1).setBackgroundResource(R.drawable.shape_arc_rect_green_top_15dp)
            // Same gradient as tab1; the 0f fallback applies only if the lookup returns null.
            val gradient = LinearGradient(0f, 0f, 0f, findViewById<TextView?>(R.id.tab2)?.textSize
                    ?: 0f,
                    HBApplication.context.resources.getColor(R.color.colorPrimary),
                    HBApplication.context.resources.getColor(R.color.colorAccent), Shader.TileMode.CLAMP)
            findViewById<TextView>(R.id.tab2).paint.shader = gradient
            findViewById<TextView>(R.id.tab2).setBackgroundResource(R.drawable.shape_arc_rect_white_top_15dp)

            findViewById<TextView>(R.id.desc1).text = "报名+${typeTwoJoinCoins}金币    达标预估+${typeTwoSuccessCoins}金币"
            // Matches MATCH_STEP2 but is written as a literal.
            findViewById<TextView>(R.id.step2Title).text = "完成3000步"
        }
        // Registered before the first request, so a user-info change during loading also triggers
        // a refresh.
        EventBus.getDefault().register(this)
        requestMatchInfo()
        // The bottom express ad is requested only when its placement is enabled; otherwise
        // adContainer keeps its layout visibility.
        if (HBExpressAdManager.isAdPlacementEnable("match_bottom")) {
            loadExpressAd()
        }

        // Tab labels come from the constants, for example MATCH_STEP1 = 1000 gives "1000步赛".
        findViewById<TextView>(R.id.tab1).text = "${MATCH_STEP1}步赛"
        findViewById<TextView>(R.id.tab2).text = "${MATCH_STEP2}步赛"
    }

    /**
     * Requests a bottom ad as wide as the screen minus 24dp on each side, passed in dp.
     */
    private fun loadExpressAd() {
        // Worked example: a 1080px screen at density 3 gives dp2Px(24) = 72, so width = 1080 − 144
        // = 936px, and px2Dp turns that into 312dp.
        val width = HBDisplayUtil.screenWidth(this) - 2 * HBDisplayUtil.dp2Px(this, 24f)
        val expressWidth = HBDisplayUtil.px2Dp(this, width)
        HBAnalytics.logEvent(this, "ad", "match_bottom", "load")
        HBExpressAdManager.loadAd(this, "match_bottom", object : HBAdLoadListener<HBExpressAd> {
            // A load failure is only logged; the container's visibility is left as it was.
            override fun onFailed(message: String) {
                HBAnalytics.logEvent(this@MatchActivity, "ad", "match_bottom", "ad_failed")
            }

            override fun onSucceed(expressAd: HBExpressAd) {
                // The container is shown and emptied before show, so the new ad is its only child;
                // onAdFailed hides it again.
                findViewById<FrameLayout>(R.id.adContainer).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.adContainer).removeAllViews()
                this@MatchActivity.expressAd = expressAd
                this@MatchActivity.expressAd?.show(findViewById<FrameLayout>(R.id.adContainer), object : HBExpressAdListener {
                    override fun onAdClicked() {
                        HBAnalytics.logEvent(this@MatchActivity, "ad_${expressAd.adInfo.adVendorTypeName}", "match_bottom", "clicked")
                        HBAnalytics.logEvent(this@MatchActivity, "ad", "match_bottom", "clicked")
                    }

                    override fun onAdFailed(message: String) {
                        findViewById<FrameLayout>(R.id.adContainer).visibility = View.GONE
                        HBAnalytics.logEvent(this@MatchActivity, "ad_${expressAd.adInfo.adVendorTypeName}", "match_bottom", "failed")
                        HBAnalytics.logEvent(this@MatchActivity, "ad", "match_bottom", "failed")
                    }

                    override fun onAdViewed() {
                        HBAnalytics.logEvent(this@MatchActivity, "ad_${expressAd.adInfo.adVendorTypeName}", "match_bottom", "viewed")
                        HBAnalytics.logEvent(this@MatchActivity, "ad", "match_bottom", "viewed")
                    }
                }, this@MatchActivity)
            }
        }, HBAdParams(expressWidth, 0f))
    }

    /**
     * Shows a waiting toast, then loads and plays a reward video. Every event is logged with the
     * taskId's idName as a prefix, so for instance the load event is named "<idName>_load".
     * verifyListener runs only from onRewardVerify; load and play failures show a retry toast
     * instead, and closing the video does not call it.
     */
    private fun loadRewardVideoAd(verifyListener: () -> Unit, taskId: TaskId) {
        Toast.makeText(this, "加载中，请稍等", Toast.LENGTH_LONG).show()
        HBAnalytics.logEvent(this, "ad", Constants.adPlacementRewardVideo, "${taskId.idName}_load")
        HBRewardVideoAdManager.loadAd(this, Constants.adPlacementRewardVideo, object : HBAdLoadListener<HBRewardVideoAd> {
            override fun onFailed(message: String) {
                DebugLog.d(TAG, "RewardVideo onFailed message:$message")
                Toast.makeText(this@MatchActivity, "视频播放失败，请稍后重试", Toast.LENGTH_LONG).show()
                HBAnalytics.logEvent(this@MatchActivity, "ad", Constants.adPlacementRewardVideo, "${taskId.idName}_error")
            }

            override fun onSucceed(ad: HBRewardVideoAd) {
                DebugLog.d(TAG, "RewardVideo onAdLoad")
                ad.show(object : HBRewardVideoAdListener {
                    override fun onAdClicked() {
                        DebugLog.d(TAG, "RewardVideo onAdClicked")
                        HBAnalytics.logEvent(this@MatchActivity, "ad_${ad.adInfo.adVendorTypeName}", Constants.adPlacementRewardVideo, "${taskId.idName}_clicked")
                        HBAnalytics.logEvent(this@MatchActivity, "ad", Constants.adPlacementRewardVideo, "${taskId.idName}_clicked")
                    }

                    override fun onAdClose() {
                        DebugLog.d(TAG, "RewardVideo onAdClose")
                        HBAnalytics.logEvent(this@MatchActivity, "ad_${ad.adInfo.adVendorTypeName}", Constants.adPlacementRewardVideo, "${taskId.idName}_closed")
                        HBAnalytics.logEvent(this@MatchActivity, "ad", Constants.adPlacementRewardVideo, "${taskId.idName}_closed")
                    }

                    override fun onAdFailed(message: String) {
                        DebugLog.d(TAG, "RewardVideo onAdFailed message:$message")
                        Toast.makeText(this@MatchActivity, "视频播放失败，请稍后重试。", Toast.LENGTH_LONG).show()
                        HBAnalytics.logEvent(this@MatchActivity, "ad_${ad.adInfo.adVendorTypeName}", Constants.adPlacementRewardVideo, "${taskId.idName}_error")
                        HBAnalytics.logEvent(this@MatchActivity, "ad", Constants.adPlacementRewardVideo, "${taskId.idName}_error")
                    }

                    override fun onAdViewed() {
                        DebugLog.d(TAG, "RewardVideo onAdViewed")
                        HBAnalytics.logEvent(this@MatchActivity, "ad_${ad.adInfo.adVendorTypeName}", Constants.adPlacementRewardVideo, "${taskId.idName}_viewed")
                        HBAnalytics.logEvent(this@MatchActivity, "ad", Constants.adPlacementRewardVideo, "${taskId.idName}_viewed")
                    }

                    // This is the single point where the caller's action runs, after the ad SDK
                    // reports the reward as verified.
                    override fun onRewardVerify() {
                        DebugLog.d(TAG, "RewardVideo onRewardVerify")
                        HBAnalytics.logEvent(this@MatchActivity, "ad_${ad.adInfo.adVendorTypeName}", Constants.adPlacementRewardVideo, "${taskId.idName}_reward_verify")
                        HBAnalytics.logEvent(this@MatchActivity, "ad", Constants.adPlacementRewardVideo, "${taskId.idName}_reward_verify")
                        verifyListener()
                    }

                    override fun onVideoComplete() {
                        DebugLog.d(TAG, "RewardVideo onVideoComplete")
                        HBAnalytics.logEvent(this@MatchActivity, "ad_${ad.adInfo.adVendorTypeName}", Constants.adPlacementRewardVideo, "${taskId.idName}_completed")
                        HBAnalytics.logEvent(this@MatchActivity, "ad", Constants.adPlacementRewardVideo, "${taskId.idName}_completed")
                    }
                }, this@MatchActivity)
            }
        })
    }

    /**
     * A response with a non-zero code, or one that arrives after onDestroy, is ignored, so the
     * screen keeps its last values. No timer is started in that case.
     */
    private fun requestMatchInfo() {
        // The response is first copied into the fields, then the header texts, desc1, the button
        // label and the countdown are redrawn from them.
        MatchRequestHelper.getMatchInfo(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE && !isDestroyed) {
                    val data = resultData.data as JSONObject
                    // Missing keys read as 0 for the numbers and as an empty string for "period",
                    // because these are org.json opt getters with their default fallbacks.
                    typeOneJoinCoins = data.optInt("signUpCoinsTypeOne")
                    typeOneSuccessCoins = data.optInt("successCoinsTypeOne")
                    typeTwoJoinCoins = data.optInt("signUpCoinsTypeTwo")
                    typeTwoSuccessCoins = data.optInt("successCoinsTypeTwo")
                    status = data.optInt("status")
                    joinType = data.optInt("type")
                    stage = data.optString("period")
                    val totalCoins = data.optInt("totalCoins")
                    val userCount = data.optInt("userCount")
                    findViewById<TextView>(R.id.stageTextView).text = "$stage"
                    findViewById<TextView>(R.id.totalCoinsTextView).text = "$totalCoins"
                    findViewById<TextView>(R.id.entryPeopleNum).text = "${userCount}人报名参加"
                    // selectedType is local state and is not taken from the response, so a refresh
                    // keeps the user's tab and only rewrites desc1 for it, here with a leading
                    // "*".
                    when (selectedType) {
                        1 -> {
                            findViewById<TextView>(R.id.desc1).text = "*报名+${typeOneJoinCoins}金币    达标预估+${typeOneSuccessCoins}金币"
                        }
                        2 -> {
                            findViewById<TextView>(R.id.desc1).text = "*报名+${typeTwoJoinCoins}金币    达标预估+${typeTwoSuccessCoins}金币"
                        }
                    }
                    // Each status sets the button label and the countdown caption. A status not
                    // listed leaves both texts as they were.
                    when (status) {
                        STATUS_UNJOIN -> { // 未参加
                            // The "观看视频 " prefix appears only when the reward video placement is
                            // enabled, which matches whether the join click goes through a video.
                            findViewById<TextView>(R.id.entryButton).text = "${if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) "观看视频 " else ""}免费报名"
                            findViewById<TextView>(R.id.entryTimeDesc).text = "距开赛还有:"
                        }
                        STATUS_UNCOMPLETED -> {
                            findViewById<TextView>(R.id.entryButton).text = "挑战未达标，再次挑战"
                            findViewById<TextView>(R.id.entryTimeDesc).text = "距下期报名还有:"
                        }
                        STATUS_JOIN -> { // 已参加，进行中
                            findViewById<TextView>(R.id.entryButton).text = "报名成功"
                            findViewById<TextView>(R.id.entryTimeDesc).text = "距开赛还有:"
                        }
                        STATUS_MATCHING -> {
                            findViewById<TextView>(R.id.entryButton).text = "挑战进行中"
                            findViewById<TextView>(R.id.entryTimeDesc).text = "距结算还有:"
                        }
                        STATUS_REPORTED -> {
                            findViewById<TextView>(R.id.entryButton).text = "挑战已达标"
                            findViewById<TextView>(R.id.entryTimeDesc).text = "距结算还有:"
                        }
                        STATUS_WAITING_FETCH -> {
                            findViewById<TextView>(R.id.entryButton).text = "领取金币"
                            findViewById<TextView>(R.id.entryTimeDesc).text = "距下期报名还有:"
                        }
                        STATUS_COMPLETED -> {
                            findViewById<TextView>(R.id.entryButton).text = "金币已领取，再次挑战"
                            findViewById<TextView>(R.id.entryTimeDesc).text = "距开赛还有:"
                        }
                        else -> {

                        }
                    }
                    // Cancelling before reassigning prevents two countdowns from writing to the
                    // same TextViews, since each refresh creates a new timer.
                    timer?.cancel()
                    // 倒计时到当天结束，结束后重新拉取比赛信息
                    timer = object : CountDownTimer(HBDateUtil.currentDayEnd - System.currentTimeMillis(), 1000L) {
                        // Worked example: millisUntilFinished = 5_025_000 gives seconds = 5025,
                        // hours = 1, min = 83 % 60 = 23 and sec = 45, shown as "01", "23", "45".
                        // Values below 10 get a leading zero.
                        override fun onTick(millisUntilFinished: Long) {
                            val seconds = millisUntilFinished / 1000
                            val hours = (seconds / 3600).toInt()
                            val min = (((seconds / 60) % 60).toInt())
                            val sec = (seconds % 60).toInt()
                            findViewById<TextView>(R.id.hourTextView).text = if (hours >= 10) "$hours" else "0$hours"
                            findViewById<TextView>(R.id.minTextView).text = if (min >= 10) "$min" else "0$min"
                            findViewById<TextView>(R.id.secondTextView).text = if (sec >= 10) "$sec" else "0$sec"
                        }

                        // The refresh started here creates the next countdown when its response
                        // succeeds.
                        override fun onFinish() {
                            requestMatchInfo()
                        }
                    }

                    timer?.start()
                }
            }
        })
    }

    /**
     * Cancelling the timer stops onTick and onFinish from touching views or starting requests
     * after destruction. The isDestroyed check in requestMatchInfo covers responses that arrive
     * late.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        timer?.cancel()
        interstitialAd?.release()
        expressAd?.release()
    }

    /**
     * Delivered on the main thread. Any change to user info, such as a login, refetches the
     * snapshot so the status and button belong to the current user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoChangedEvent) {
        requestMatchInfo()
    }

    override fun onResume() {
        super.onResume()
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        // Today's step count is reported on every resume, and the response is ignored. The shown
        // status changes only on the next requestMatchInfo.
        MatchRequestHelper.reportSteps(WalkManager.getTodayStep(), object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
            }
        })

        HBAnalytics.logEvent(this, "match_fragment", "viewed")
    }

    companion object {
        const val TAG = "MatchFragment"

        const val MATCH_STEP1 = 1000 //1000步赛
        const val MATCH_STEP2 = 3000 //3000步赛

        /**
         * These codes are compared with the response's "status" value. 0 is also what the status
         * field holds before any response.
         */
        const val STATUS_UNJOIN = 0 // 未参加
        const val STATUS_JOIN = 1 //已参加
        const val STATUS_MATCHING = 2 //大赛进行中
        const val STATUS_REPORTED = 3 //大赛已达标
        const val STATUS_WAITING_FETCH = 4 //奖励待领取
        const val STATUS_COMPLETED = 5 //已领取奖励

        /**
         * Handled together with STATUS_UNJOIN by the entry button, so an unmet previous challenge
         * leads straight to a new join.
         */
        const val STATUS_UNCOMPLETED = 6    //上期参赛，未达标

    }
}
