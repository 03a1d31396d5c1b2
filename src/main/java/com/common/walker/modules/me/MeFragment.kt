/*
 * Drives the "me" tab: profile header, coin and money labels, a fixed horizontal daily check-in
 * strip, a menu list and a bottom express ad. onViewCreated wires the click handlers, builds the
 * menu, fills the labels and starts requestCheckInfo, refreshView and, if the placement is
 * enabled, loadExpressAd. requestCheckInfo rebuilds checkList from the server and may call
 * autoCheck, which checks in today at most once per fragment instance through check. check shows a
 * reward alert whose double button plays a reward video and then claims double coins. EventBus
 * events, received only between onCreateView and onDestroyView, refresh the balance, reload the ad
 * or refetch check-in data, and onDestroyView releases the ad held in expressAd.
 */
package com.common.walker.modules.me

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.common.walker.AdHelper
import com.common.walker.Constants
import com.common.walker.MainActivity
import com.common.walker.R
import com.common.walker.UserInfoManager
import com.common.walker.common.AdEnableEvent
import com.common.walker.common.CoinsChangedEvent
import com.common.walker.common.OnItemClickListener
import com.common.walker.common.SingleTopIntent
import com.common.walker.common.UserInfoChangedEvent
import com.common.walker.common.view.SimpleAlert
import com.common.walker.modules.earn.CheckInAdapter
import com.common.walker.modules.earn.CheckInAlert
import com.common.walker.modules.earn.CheckInfo
import com.common.walker.modules.earn.CheckStatus
import com.common.walker.modules.earn.TaskId
import com.common.walker.modules.earn.TaskType
import com.common.walker.modules.home.alert.DoubleCoinsModeAlert
import com.common.walker.modules.login.WeixinLoginAlert
import com.common.walker.modules.withdraw.WithdrawActivity
import com.common.walker.request.BaseCallback
import com.common.walker.request.ResultData
import com.common.walker.request.TaskRequestHelper
import com.common.walker.request.UserRequestHelper
import com.gyf.barlibrary.ImmersionBar
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBAdParams
import com.prinotec.cnadunion.adtype.express.HBExpressAd
import com.prinotec.cnadunion.adtype.express.HBExpressAdListener
import com.prinotec.cnadunion.adtype.express.HBExpressAdManager
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.utils.HBDisplayUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class MeFragment : Fragment() {

    companion object {
        var TAG = "MeFragment"
    }

    /**
     * Menu rows built in onViewCreated; refreshView sets the checked flag of whichever entry is
     * last from the user's double-coins setting, and the MODE click branch reads that flag.
     */
    private val meDataList = mutableListOf<MeData>()
    /**
     * Check-in days, rebuilt in place by requestCheckInfo and sorted by day, so list position and
     * day number line up when days run 1..n; autoCheck and the strip's click handler both index it
     * by position.
     */
    private val checkList = mutableListOf<CheckInfo>()
    /**
     * Built once with checkList; after requestCheckInfo mutates that list it only calls
     * notifyDataSetChanged instead of handing the adapter new data.
     */
    private val checkAdapter = CheckInAdapter(checkList)
    /**
     * 1-based day from the server's current_day (default 1); only the strip cell with this day
     * reacts to clicks, and autoCheck reads index currentCheckDay - 1.
     */
    private var currentCheckDay = 1

    /**
     * Host activity, set in onAttach and used by every callback for dialogs, ads and analytics,
     * including callbacks that arrive after the view is gone.
     */
    private lateinit var activity: MainActivity
    /**
     * Set by autoCheck on its single attempt and never cleared here, so the automatic check-in
     * runs at most once per fragment instance even though autoCheck is called on every onResume
     * and every check-info response.
     */
    private var hasAutoChecked = false
    /**
     * Streak count from sign_days; check pre-increments it so the alert shows the new streak
     * before the refetch replaces it with the server value.
     */
    private var checkedDays = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        activity = context as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Paired with the unregister in onDestroyView, so the handlers, which call requireView,
        // only receive events while a view exists.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        expressAd?.release()
    }

    /**
     * Main-thread handler that rewrites both balance labels from UserInfoManager whenever coins
     * change elsewhere.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CoinsChangedEvent) {
        requireView().findViewById<TextView>(R.id.coinsTextView)?.text =
            UserInfoManager.coins.toString()
        requireView().findViewById<TextView>(R.id.moneyTextView)?.text = UserInfoManager.getMoney()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AdEnableEvent) {
        // Loads the ad without the placement check that onViewCreated performs before its own
        // load.
        loadExpressAd()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoChangedEvent) {
        // A changed user (login, logout or mode switch) refetches check-in data and redraws the
        // header and menu.
        requestCheckInfo()
        refreshView()
    }

    override fun onResume() {
        super.onResume()
        ImmersionBar.with(this).statusBarDarkFont(false).init()
        // Covers the case where check-in data arrived while the tab was hidden; if it has not
        // arrived yet, the response handler calls autoCheck instead.
        autoCheck()
        HBAnalytics.logEvent(activity, "me_fragment", "viewed")
    }


    /**
     * Fetches the check-in list; each sign_info entry becomes a CheckInfo, with missing fields
     * read as 0 by optInt, isSign 0 meaning NOT_CHECKED and any other value CHECKED, and is_double
     * true only when it equals 1.
     */
    fun requestCheckInfo() {
        TaskRequestHelper.getCheckList(object : BaseCallback() {
            override fun onResponseSucceed(result: ResultData) {
                // A non-JSONObject data throws ClassCastException, and getJSONArray throws
                // JSONException when sign_info is absent, so the list is then left untouched.
                val data = result.data as JSONObject
                val data_array = data.getJSONArray("sign_info")
                checkList.clear()
                for (i in 0 until data_array.length()) {
                    val task_id = data_array.getJSONObject(i).optInt("task_id")
                    val task_type = data_array.getJSONObject(i).optInt("task_type")
                    val day = data_array.getJSONObject(i).optInt("sign_day")
                    val isSign = data_array.getJSONObject(i).optInt("isSign")
                    val coins = data_array.getJSONObject(i).optInt("coins")
                    val isDouble = data_array.getJSONObject(i).optInt("is_double") == 1
                    checkList.add(
                        CheckInfo(
                            day,
                            if (isSign == 0) CheckStatus.NOT_CHECKED else CheckStatus.CHECKED,
                            coins,
                            task_id,
                            task_type,
                            isDouble
                        )
                    )
                }
                // Sorting makes position match day, e.g. days 3,1,2 become 1,2,3 so current_day 2
                // maps to index 1.
                checkList.sortBy { it.day }
                checkedDays = data.optInt("sign_days", 0)
                // Uses view? because the response can land after onDestroyView, when requireView
                // would throw.
                view?.findViewById<TextView>(R.id.checkInDays)?.text = checkedDays.toString()
                currentCheckDay = data.optInt("current_day", 1)
                checkAdapter.currentCheckDay = currentCheckDay
                checkAdapter.cancelAnimation()
                checkAdapter.notifyDataSetChanged()
                // Only auto-checks while the tab is on screen; a response arriving on another tab
                // waits for the next onResume.
                if (isVisible && isResumed) {
                    autoCheck()
                }
            }
        })
    }

    private fun autoCheck() {
        // Needs loaded data and a current day inside 1..size; e.g. with 7 entries and current_day
        // 8 nothing happens and hasAutoChecked stays false, so a later refresh can still try.
        if (checkList.isNotEmpty() && currentCheckDay > 0 && checkList.size >= currentCheckDay && !hasAutoChecked) {
            // Set before the status test, so a day that is already checked still uses up the
            // single automatic attempt.
            hasAutoChecked = true
            val info = checkList[currentCheckDay - 1]
            if (info.isCheck == CheckStatus.NOT_CHECKED) {
                check(info)
            }
        }
    }

    /**
     * Posts the check-in for one day; a non-zero result code shows the server message and stops,
     * otherwise coins are added locally, the list is refetched and a reward alert is shown.
     */
    fun check(info: CheckInfo) {
        TaskRequestHelper.check(info.taskType, info.taskId, info.day, callback = object : BaseCallback() {
            override fun onResponseSucceed(result: ResultData) {
                if (result.code != 0) {
                    SimpleAlert(activity, result.msg, "好的").show()
                    return
                }
                // Local balance bump so the UI reflects the reward before any server refresh.
                UserInfoManager.coins += info.coins
                requestCheckInfo()

                val alert =
                    CheckInAlert(activity, info, ++checkedDays, info.doubleCoinsEnable)

                alert.ownerActivity = activity
                // The lambda passed to showRewardVideoAd claims the doubled check-in reward for
                // this day, refetches the list afterwards and dismisses the alert.
                alert.doubleCoinButtonClickedListener = {
                    activity.showRewardVideoAd({
                        activity.getCoins(TaskType.CHECK_IN, TaskId.CHECK_IN, true, day = info.day) {
                            requestCheckInfo()
                        }
                        alert.dismiss()
                    })
                }
                alert.closeButtonClickedListener = {
                    AdHelper.showInterstitialAd(activity)
                }
                alert.show()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<View>(R.id.userClickRegion)?.setOnClickListener {
            // Logged-in users open the profile screen; others get the Weixin login dialog.
            if (UserInfoManager.isLogin()) {
                startActivity(
                    SingleTopIntent(
                        activity,
                        PersonalInfoActivity::class.java
                    )
                )
            } else {
                val dialog = WeixinLoginAlert(activity)
                activity.showDialog(dialog)
            }
        }
        // Same target as the header; refreshView hides this button while logged out.
        requireView().findViewById<ImageView>(R.id.settingButton)?.setOnClickListener {
            startActivity(
                SingleTopIntent(
                    activity,
                    PersonalInfoActivity::class.java
                )
            )
        }
        requireView().findViewById<View>(R.id.cardBg)?.setOnClickListener {
            startActivity(
                SingleTopIntent(
                    activity,
                    WithdrawActivity::class.java
                )
            )
        }
        // Posted so the RecyclerView has been laid out and its width is known before the adapter
        // gets it; a missing view yields width 0.
        requireView().findViewById<RecyclerView>(R.id.checkInRecyclerView)?.post {
            requireView().findViewById<RecyclerView>(R.id.checkInRecyclerView)?.apply {
                layoutManager =
                    object : LinearLayoutManager(activity, HORIZONTAL, false) {
                        // Both scroll directions are disabled so the check-in days sit as a fixed
                        // row.
                        override fun canScrollHorizontally() = false
                        override fun canScrollVertically() = false
                    }
            }
            checkAdapter.recyclerViewWidth =
                requireView().findViewById<RecyclerView>(R.id.checkInRecyclerView)?.width ?: 0
            requireView().findViewById<RecyclerView>(R.id.checkInRecyclerView)?.adapter =
                checkAdapter
            checkAdapter.setOnItemClickListener(object : OnItemClickListener {
                override fun onClick(view: View, position: Int) {
                    val info = checkList[position]
                    // Taps on any day other than today are ignored.
                    if (info.day != currentCheckDay) {
                        return
                    }
                    if (info.isCheck == CheckStatus.NOT_CHECKED) {
                        check(info)
                    } else {
                        // An already checked today only offers the doubled reward when the entry
                        // allows doubling and the reward-video placement is enabled; otherwise the
                        // tap does nothing.
                        if (!info.doubleCoinsEnable || !HBRewardVideoAdManager.isAdPlacementEnable(
                                Constants.adPlacementRewardVideo
                            )
                        ) {
                            return
                        }
                        activity.showRewardVideoAd({
                            activity.getCoins(TaskType.CHECK_IN, TaskId.CHECK_IN, true, day = info.day) {
                                requestCheckInfo()
                            }
                        })
                        HBAnalytics.logEvent(activity, "check_in", "list", "double_button_clicked")
                    }
                }
            })
        }

        // Cleared first because the fragment instance, and this list, outlive a destroyed view, so
        // re-creating the view would otherwise duplicate the rows.
        meDataList.clear()
        meDataList.add(
            MeData(
                type = MeDataType.WITHDRAW,
                drawable = R.drawable.ic_withdraw,
                text = "去变现",
                extra = null
            )
        )
        meDataList.add(
            MeData(
                type = MeDataType.FEED_BACK,
                drawable = R.drawable.ic_feedback,
                text = "反馈",
                extra = null
            )
        )
        meDataList.add(
            MeData(
                type = MeDataType.CUSTOMER_SERVICE,
                drawable = R.drawable.ic_customer_service,
                text = "联系我们",
                extra = "123456789"
            )
        )

        val meAdapter = MeAdapter(meDataList)
        meAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onClick(view: View, position: Int) {
                // MODE with checked true confirms through DoubleCoinsModeAlert before sending 0,
                // while unchecked sends 1 directly; either success updates the interstitial config
                // and reloads user info.
                when (meDataList[position].type) {
                    MeDataType.MODE -> {
                        if (meDataList[position].checked) {
                            val doubleCoinsModeAlert = DoubleCoinsModeAlert(activity, true) {
                                UserRequestHelper.switchDoubleCoinsMode(
                                    0,
                                    object : BaseCallback() {
                                        override fun onResponseSucceed(result: ResultData) {
                                            if (result.code == 0) {
                                                activity.updateDisturbInterstitialAdsConfig()
                                                UserInfoManager.updateUserInfo()
                                            }
                                        }
                                    })
                            }
                            activity.showDialog(doubleCoinsModeAlert)
                        } else {
                            UserRequestHelper.switchDoubleCoinsMode(1, object : BaseCallback() {
                                override fun onResponseSucceed(result: ResultData) {
                                    if (result.code == 0) {
                                        activity.updateDisturbInterstitialAdsConfig()
                                        UserInfoManager.updateUserInfo()
                                    }
                                }
                            })
                        }

                    }
                    MeDataType.CUSTOMER_SERVICE -> {
                        val cm =
                            activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The copy uses its own literal rather than the row's extra, labelled
                        // "QQ", then confirms with a long toast.
                        val mClipData = ClipData.newPlainText("QQ", "123456789")
                        cm.setPrimaryClip(mClipData)
                        Toast.makeText(activity, "QQ号复制成功", Toast.LENGTH_LONG).show()
                    }
                    MeDataType.WITHDRAW -> {
                        startActivity(
                            SingleTopIntent(
                                activity,
                                WithdrawActivity::class.java
                            )
                        )
                    }
                    MeDataType.FEED_BACK -> {
                        startActivity(
                            SingleTopIntent(
                                activity,
                                FeedbackActivity::class.java
                            )
                        )
                    }
                    else -> {

                    }
                }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.meRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(activity)
        }
        requireView().findViewById<RecyclerView>(R.id.meRecyclerView)?.adapter = meAdapter
        // Initial balance; later changes come through CoinsChangedEvent.
        requireView().findViewById<TextView>(R.id.coinsTextView)?.text = UserInfoManager.coins.toString()
        requireView().findViewById<TextView>(R.id.moneyTextView)?.text = UserInfoManager.getMoney()
        // Starts the check-in fetch, whose response may trigger autoCheck, then draws the header
        // for the current login state.
        requestCheckInfo()
        refreshView()
        // The express ad loads only when its placement is enabled; AdEnableEvent can trigger a
        // load later.
        if (HBExpressAdManager.isAdPlacementEnable("walk_me_bottom_express")) {
            loadExpressAd()
        }
    }

    /**
     * Redraws the menu flag and the header; requireView means it must only run while the view
     * exists.
     */
    private fun refreshView() {
        if (meDataList.isNotEmpty()) {
            // A null userInfo or any value other than 1 leaves the flag false.
            meDataList.last().checked = UserInfoManager.userInfo?.doubleCoinsModeEnable == 1
            requireView().findViewById<RecyclerView>(R.id.meRecyclerView)?.adapter?.notifyDataSetChanged()
        }
        if (UserInfoManager.isLogin()) {
            // Avatar corners are rounded by 27dp converted to pixels for this screen.
            val options = RequestOptions.bitmapTransform(
                RoundedCorners(
                    HBDisplayUtil.dp2Px(activity, 27F).toInt()
                )
            )
            // Caches the avatar on disk and shows the default logo if loading fails; into needs
            // the userLogo view to exist.
            Glide.with(activity)
                .load(UserInfoManager.userInfo?.avatar)
                .apply(options)
                .error(R.drawable.ic_user_logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(requireView().findViewById(R.id.userLogo))
            requireView().findViewById<TextView>(R.id.inviteCodeTextView)?.apply {
                text = "邀请码：${UserInfoManager.userInfo?.invitationCode}"
            }
            requireView().findViewById<TextView>(R.id.userNameTextView)?.apply {
                text = UserInfoManager.userInfo?.nickName
            }
            requireView().findViewById<TextView>(R.id.userNameTextView)?.apply {
                visibility = View.VISIBLE
            }
            // INVISIBLE rather than GONE keeps the header layout from shifting between states.
            requireView().findViewById<TextView>(R.id.loginTextView)?.apply {
                visibility = View.INVISIBLE
            }
            requireView().findViewById<ImageView>(R.id.settingButton)?.apply {
                visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<ImageView>(R.id.userLogo)?.setImageResource(R.drawable.ic_user_logo)
            requireView().findViewById<TextView>(R.id.inviteCodeTextView)?.apply {
                text = "让您的每一步都有价值"
            }
            requireView().findViewById<TextView>(R.id.userNameTextView)?.apply {
                visibility = View.INVISIBLE
            }
            requireView().findViewById<ImageView>(R.id.settingButton)?.apply {
                visibility = View.INVISIBLE
            }
            requireView().findViewById<TextView>(R.id.loginTextView)?.apply {
                visibility = View.VISIBLE
            }
        }
    }

    private fun loadExpressAd() {

        // Ad width in dp is the screen width minus a 24dp margin on each side, e.g. a 360dp-wide
        // screen gives 312dp.
        var adWidth: Float = HBDisplayUtil.px2Dp(
            activity,
            HBDisplayUtil.screenWidth(activity) - HBDisplayUtil.dp2Px(activity, 24F)*2F
        )
        HBAnalytics.logEvent(activity, "ad", "walk_me_bottom_express", "load")
        HBExpressAdManager.loadAd(activity, "walk_me_bottom_express", object :
            HBAdLoadListener<HBExpressAd> {
            override fun onSucceed(hbExpressAd: HBExpressAd) {
                // If the view or its ad container is gone, the loaded ad is released without being
                // shown.
                if (view?.findViewById<FrameLayout>(R.id.adContainer) == null) {
                    hbExpressAd.release()
                    return
                }
                // The outer container is shown here and hidden again by onAdFailed, while
                // adContainer holds the ad view itself.
                requireView().findViewById<FrameLayout>(R.id.container)?.visibility = View.VISIBLE
                // Clears and releases any earlier ad so only one is ever attached. The new one is
                // kept in expressAd so onDestroyView can release it.
                requireView().findViewById<FrameLayout>(R.id.adContainer)?.removeAllViews()
                expressAd?.release()
                expressAd = hbExpressAd
                expressAd?.show(requireView().findViewById(R.id.adContainer), object : HBExpressAdListener {
                    override fun onAdViewed() {
                        Log.d("MeFragment", "广告展示")
                        // Each event is logged twice, once under the ad's type and once under the
                        // generic ad category.
                        HBAnalytics.logEvent(activity, "ad_" + hbExpressAd.adType.type, "walk_me_bottom_express", "viewed")
                        HBAnalytics.logEvent(activity, "ad", "walk_me_bottom_express", "viewed")
                    }

                    override fun onAdClicked() {
                        Log.d("MeFragment", "广告被点击")
                        HBAnalytics.logEvent(activity, "ad_" + hbExpressAd.adType.type, "walk_me_bottom_express", "clicked")
                        HBAnalytics.logEvent(activity, "ad", "walk_me_bottom_express", "clicked")
                    }

                    override fun onAdFailed(message: String) {
                        // Uses view? since rendering can fail after the view is destroyed.
                        view?.findViewById<FrameLayout>(R.id.container)?.visibility = View.GONE
                        Log.d("MeFragment", "message: $message")
                        HBAnalytics.logEvent(activity, "ad_" + hbExpressAd.adType.type, "walk_me_bottom_express", "failed")
                        HBAnalytics.logEvent(activity, "ad", "walk_me_bottom_express", "failed")
                    }
                }, activity)
            }

            // A load failure only logs; the container's visibility is left as it was.
            override fun onFailed(message: String) {
                Log.d("MeFragment", "message $message")
                HBAnalytics.logEvent(activity, "ad", "walk_me_bottom_express", "ad_failed")
            }
        }, HBAdParams(adWidth, 0F))
    }

    /**
     * The ad currently shown, replaced and released by loadExpressAd and released again in
     * onDestroyView.
     */
    private var expressAd: HBExpressAd? = null
}
