/*
 * Runs the earn screen of MainActivity, which has three lists: a daily check-in row, sport tasks
 * and general tasks. Each list is filled by a TaskRequestHelper request whose callback rebuilds
 * the backing ArrayList and notifies its adapter. Clicks, EventBus events and onResume trigger
 * those same requests again. Rewards go through MainActivity.getCoins, sometimes behind a reward
 * video. A refresh usually follows the reward. State such as currentCheckDay, checkedDays and the
 * in-flight flags is shared between the callbacks and the lifecycle methods. The views must exist
 * before the callbacks touch them.
 */
package com.obmelia.walker.modules.earn

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obmelia.walker.Constants.INSTANCE as Constants
import com.obmelia.walker.MainActivity
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.common.AdEnableEvent
import com.obmelia.walker.common.CoinsChangedEvent
import com.obmelia.walker.common.OnItemClickListener
import com.obmelia.walker.common.RefreshTaskEvent
import com.obmelia.walker.common.SingleTopIntent
import com.obmelia.walker.common.UserInfoChangedEvent
import com.obmelia.walker.common.WXShareSuccessEvent
import com.obmelia.walker.common.view.SimpleAlert
import com.obmelia.walker.modules.home.view.FullyLinearLayoutManager
import com.obmelia.walker.modules.login.LoginPathChooseActivity
import com.obmelia.walker.modules.login.PhoneNumOperationActivity
import com.obmelia.walker.modules.me.InviteCodeActivity
import com.obmelia.walker.modules.withdraw.WithdrawActivity
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.obmelia.walker.request.TaskRequestHelper
import com.obmelia.walker.wxapi.WXManager
import com.gyf.immersionbar.ImmersionBar
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBAdParams
import com.prinotec.cnadunion.adtype.express.HBExpressAd
import com.prinotec.cnadunion.adtype.express.HBExpressAdListener
import com.prinotec.cnadunion.adtype.express.HBExpressAdManager
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAdManager
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.utils.HBDisplayUtil
import kotlinx.android.synthetic.main.fragment_earn.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

class EarnFragment : Fragment() {

    private companion object {
        const val TAG = "EarnFragment"
    }

    /**
     * Assigned in onAttach by casting the host context, so the fragment throws a
     * ClassCastException if it is hosted by anything other than MainActivity.
     */
    private lateinit var activity: MainActivity
    /**
     * Holds the ad shown at the bottom so it can be released when a newer one arrives or the view
     * is destroyed.
     */
    private var expressAd: HBExpressAd? = null

    /**
     * In-flight flags. While one is true, further calls to the matching request return at once
     * instead of starting an overlapping request. Both the success callback and the failure
     * callback clear the flag.
     */
    private var isRequestingTaskData : Boolean = false
    private var isRequestingSportData : Boolean = false

    /**
     * The lists are shared with their adapters, so they are cleared and refilled in place rather
     * than replaced.
     */
    private val checkList = ArrayList<CheckInfo>()
    private val sportList = ArrayList<Task>()
    private val taskList = ArrayList<Task>()
    private val checkAdapter = CheckInAdapter(checkList)
    private val sportAdapter = SportTaskAdapter(sportList)
    private val taskAdapter = NormalTaskAdapter(taskList)
    /**
     * This is a 1-based day number taken from the server's current_day. It is used both to match
     * clicked items and as an index into checkList via currentCheckDay - 1.
     */
    private var currentCheckDay = 1

    /**
     * Starts at the server's sign_days count. After a successful check-in it is bumped locally so
     * the alert can show the new total before the refresh arrives.
     */
    private var checkedDays : Int = 0
    /**
     * Set when the game ad task is launched. onResume then reloads the task list once when the
     * user comes back.
     */
    private var startFromTask : Boolean = false

    /**
     * Nothing in this class resets it, so autoCheck triggers a check-in at most once per fragment
     * instance.
     */
    private var hasAutoChecked = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Registration here pairs with the unregister in onDestroyView. Subscribers therefore only
        // run while the view and its synthetic widgets exist.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_earn, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        expressAd?.release()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoChangedEvent) {
        requestCheckInfo()
        requestTaskInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshTaskEvent(event: RefreshTaskEvent) {
        requestSportInfo()
        requestTaskInfo()
    }

    override fun onResume() {
        super.onResume()
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .init()
        // autoCheck does nothing until requestCheckInfo has filled checkList. If the data arrives
        // after resume, the callback calls autoCheck itself.
        autoCheck()
        if (startFromTask) {
            startFromTask = false
            requestTaskInfo()
        }
        HBAnalytics.logEvent(activity, "earn_fragment", "viewed")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withdrawImageView?.setOnClickListener { startActivity(SingleTopIntent(activity, WithdrawActivity::class.java)) }

        // The setup is posted so it runs after layout, when the RecyclerView's width is measured
        // and can be handed to the adapter.
        checkInRecyclerView?.post {
            // A layout manager that refuses scrolling in both directions keeps the check-in row
            // fixed in place.
            checkInRecyclerView?.layoutManager = object : LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false) {
                override fun canScrollHorizontally() = false
                override fun canScrollVertically() = false
            }
            checkAdapter.recyclerViewWidth = checkInRecyclerView?.width ?: 0 - HBDisplayUtil.dp2Px(activity, 120f).toInt()
            checkInRecyclerView?.adapter = checkAdapter
            checkAdapter.setOnItemClickListener(object : OnItemClickListener {
                override fun onClick(view: View, position: Int) {
                    val checkInfo = checkList[position]
                    // Only the item for today reacts. Taps on past or future days are ignored.
                    if (checkInfo.day != currentCheckDay) {
                        return
                    }
                    if (checkInfo.isCheck == CheckStatus.NOT_CHECKED) {
                        check(checkInfo)
                    } else {
                        // A day that is already checked can still earn a bonus. This only happens
                        // when the server marked it as doubleable and the reward-video placement
                        // is on. getCoins then runs after the video, with the extra true flag and
                        // the day.
                        if (checkInfo.doubleCoinsEnable && HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
                            activity.loadRewardVideoAd({ activity.getCoins(TaskType.CHECK_IN, TaskId.CHECK_IN, true, day = checkInfo.day) { requestCheckInfo() } }, TaskId.CHECK_IN)
                            HBAnalytics.logEvent(activity, "check_in", "list", "double_button_clicked")
                        }
                    }
                }
            })
        }

        taskRecyclerView?.layoutManager = GridLayoutManager(activity, 2)
        taskRecyclerView?.adapter = taskAdapter
        taskAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onClick(view: View, position: Int) {
                val task = taskList[position]
                when (task.status) {
                    TaskStatus.CAN_GET -> {
                        activity.getCoins(task.type, task.id) {
                            requestTaskInfo()
                        }
                        HBAnalytics.logEvent(activity, "task", "clicked", task.id.idName + "_can_get")
                    }
                    TaskStatus.DONE -> {
                        HBAnalytics.logEvent(activity, "task", "clicked", task.id.idName + "_done")
                    }
                    TaskStatus.TODO -> {
                        todoTask(task)
                        HBAnalytics.logEvent(activity, "task", "clicked", task.id.idName + "_todo")
                    }
                    TaskStatus.WAITING_TODO -> {
                        HBAnalytics.logEvent(activity, "task", "clicked", task.id.idName + "_waiting")
                    }
                    else -> {
                    }
                }
            }
        })

        sportRecyclerView?.layoutManager = FullyLinearLayoutManager(activity)
        sportRecyclerView?.adapter = sportAdapter
        sportAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onClick(view: View, position: Int) {
                val task = sportList[position]
                when (task.status) {
                    TaskStatus.CAN_GET -> {
                        when (task.id) {
                            // The five sport ids are gated behind a reward video when the sport
                            // placement is enabled. Otherwise they, like any other sport task,
                            // claim coins directly.
                            TaskId.SPORT_WALK, TaskId.SPORT_RUN, TaskId.SPORT_DRINK, TaskId.SPORT_SETUP_PUSHUP, TaskId.SPORT_SWIM -> {
                                if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideoSport)) {
                                    activity.loadRewardVideoAd({ activity.getCoins(task.type, task.id) {
                                        requestSportInfo()
                                    } }, task.id, Constants.adPlacementRewardVideoSport)
                                } else {
                                    activity.getCoins(task.type, task.id) {
                                        requestSportInfo()
                                    }
                                }
                            }
                            else -> {
                                activity.getCoins(task.type, task.id) {
                                    requestSportInfo()
                                }
                            }
                        }
                        HBAnalytics.logEvent(activity, "sport", "clicked", task.id.idName + "_can_get")
                    }
                    TaskStatus.DONE -> {
                        HBAnalytics.logEvent(activity, "sport", "clicked", task.id.idName + "_done")
                    }
                    TaskStatus.TODO -> {
                        todoTask(task)
                        HBAnalytics.logEvent(activity, "sport", "clicked", task.id.idName + "_todo")
                    }
                    TaskStatus.WAITING_TODO -> {
                        HBAnalytics.logEvent(activity, "sport", "clicked", task.id.idName + "_waiting")
                    }
                    else -> {
                    }
                }
            }
        })

        // The initial load runs all three requests. They are independent and may complete in any
        // order.
        requestCheckInfo()
        requestSportInfo()
        requestTaskInfo()
        swipeRefreshLayout?.setColorSchemeResources(R.color.colorPrimary)
        // The spinner is hidden immediately rather than when data returns. In this class the
        // posted event reloads the check-in and task lists, but not the sport list.
        swipeRefreshLayout?.setOnRefreshListener {
            swipeRefreshLayout?.isRefreshing = false
            EventBus.getDefault().post(UserInfoChangedEvent())
        }
        // This path checks the placement before loading, while the AdEnableEvent handler below
        // loads without checking.
        if (HBExpressAdManager.isAdPlacementEnable("earn_bottom")) {
            loadExpressAd()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWXShareSuccessEvent(event: WXShareSuccessEvent) {
        // A successful share is treated as completing the share task, and the coins are claimed
        // straight away.
        activity.getCoins(TaskType.EVERY_DAY, TaskId.SHARE_TO_FRIEND) {
            requestTaskInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CoinsChangedEvent) {
        myCoins?.text = UserInfoManager.coins.toString()
        val coinsToMoneyText = SpannableString("≈" + UserInfoManager.money + "元")
        // The span enlarges only the money digits. For example, money "1.23" gives the text
        // "≈1.23元"; the span runs from index 1 to 5 and covers "1.23", leaving the leading ≈ and
        // the trailing 元 at normal size.
        coinsToMoneyText.setSpan(AbsoluteSizeSpan(20, true) , 1, UserInfoManager.money.length + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        coinsToMoney?.text = coinsToMoneyText
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AdEnableEvent) {
        loadExpressAd()
    }

    private fun autoCheck() {
        // The guards keep currentCheckDay - 1 a valid index. For example, with 7 days loaded and
        // currentCheckDay 3, the code reads checkList[2]. This relies on the list being sorted by
        // day with days starting at 1.
        if (checkList.isNotEmpty() && currentCheckDay > 0 && checkList.size >= currentCheckDay && !hasAutoChecked) {
            hasAutoChecked = true
            val checkInfo = checkList[currentCheckDay - 1]
            if (checkInfo.isCheck == CheckStatus.NOT_CHECKED) {
                check(checkInfo)
            }
        }
    }

    /**
     * Sends the check-in. On success it credits coins locally, reloads the check-in list and shows
     * the reward alert. The alert's double button can earn a reward-video bonus for the same day.
     */
    private fun check(checkInfo: CheckInfo) {
        TaskRequestHelper.check(
            checkInfo.taskType,
            checkInfo.taskId,
            checkInfo.day,
            callback = object : BaseCallback() {
                override fun onResponseSucceed(resultData: ResultData) {
                    // The local coin total is updated before the server list comes back. The
                    // reload that follows refreshes the day states.
                    UserInfoManager.coins += checkInfo.coins
                    requestCheckInfo()
                    checkedDays += 1
                    val alert =
                        CheckInAlert(
                            activity,
                            checkInfo,
                            checkedDays,
                            checkInfo.doubleCoinsEnable,
                            checkInfo.coinsMultiple
                        )
                    alert.setOwnerActivity(activity)
                    alert.setDoubleCoinButtonClickedListener {
                        activity.loadRewardVideoAd(
                            {
                                activity.getCoins(
                                    TaskType.CHECK_IN,
                                    TaskId.CHECK_IN,
                                    true,
                                    day = checkInfo.day
                                ) {
                                    requestCheckInfo()
                                }
                            },
                            TaskId.CHECK_IN
                        )
                    }
                    // The interstitial is tied to closing the alert only when its placement is
                    // enabled at the moment the check-in succeeds.
                    if (HBInterstitialAdManager.isAdPlacementEnable(Constants.adPlacementInterstitialCheckIn)) {
                        alert.setCloseButtonClickedListener {
                            activity.showInterstitialAd(Constants.adPlacementInterstitialCheckIn)
                        }
                    }
                    alert.show()
                }
            })
    }

    private fun loadExpressAd() {
        val adPlacementId = "earn_bottom"
        val width = HBDisplayUtil.screenWidth(activity) - HBDisplayUtil.dp2Px(activity, 24F) * 2
        // This holds the ad width converted to dp. For example, on a 1080px
        // screen at density 3, 1080 - 72 * 2 = 936px, which becomes 312dp.
        val adWidthDp = HBDisplayUtil.px2Dp(activity, width)

        HBAnalytics.logEvent(activity, "ad", adPlacementId, "load")

        HBExpressAdManager.loadAd(
            activity,
            adPlacementId,
            object : HBAdLoadListener<HBExpressAd> {
                override fun onSucceed(ad: HBExpressAd) {
                    // adContainer is null once the fragment's view is gone. A load that finishes
                    // late is then dropped without being shown.
                    if (adContainer == null) {
                        return
                    }
                    container?.visibility = View.VISIBLE
                    adContainer?.removeAllViews()
                    // An earlier ad is released; the new one is kept so that onDestroyView can
                    // release it.
                    expressAd?.release()
                    expressAd = ad
                    expressAd?.run {
                        show(adContainer, object : HBExpressAdListener {
                            override fun onAdClicked() {
                                // Each ad event is logged twice: once under the vendor-specific
                                // name and once under the generic "ad" name.
                                HBAnalytics.logEvent(
                                    activity,
                                    "ad_" + ad.adInfo.adVendorTypeName,
                                    adPlacementId,
                                    "clicked"
                                )
                                HBAnalytics.logEvent(activity, "ad", adPlacementId, "clicked")
                            }

                            override fun onAdFailed(message: String) {
                                // If the ad fails after being shown, the whole container is hidden
                                // again.
                                container?.visibility = View.GONE
                                HBAnalytics.logEvent(
                                    activity,
                                    "ad_" + ad.adInfo.adVendorTypeName,
                                    adPlacementId,
                                    "failed"
                                )
                                HBAnalytics.logEvent(activity, "ad", adPlacementId, "failed")
                            }

                            override fun onAdViewed() {
                                HBAnalytics.logEvent(
                                    activity,
                                    "ad_" + ad.adInfo.adVendorTypeName,
                                    adPlacementId,
                                    "viewed"
                                )
                                HBAnalytics.logEvent(activity, "ad", adPlacementId, "viewed")
                            }
                        }, activity)
                    }
                }

                override fun onFailed(message: String) {
                    HBAnalytics.logEvent(activity, "ad", adPlacementId, "ad_failed")
                }
            },
            HBAdParams(adWidthDp, 0f)
        )
    }

    /**
     * Rebuilds checkList from sign_info and updates the day counter and currentCheckDay. It then
     * refreshes the adapter and may auto check-in. Unlike the other two requests it has no
     * in-flight guard.
     */
    private fun requestCheckInfo() {
        TaskRequestHelper.getCheckList(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                val data = resultData.data as JSONObject
                val signInfo = data.getJSONArray("sign_info")
                checkList.clear()
                for (i in 0 until signInfo.length()) {
                    val taskId = signInfo.getJSONObject(i).optInt("task_id")
                    val taskType = signInfo.getJSONObject(i).optInt("task_type")
                    val day = signInfo.getJSONObject(i).optInt("sign_day")
                    val isCheck = signInfo.getJSONObject(i).optInt("isSign")
                    val coins = signInfo.getJSONObject(i).optInt("coins")
                    // Only the exact value 1 enables doubling. Missing or other values give false.
                    val isDouble = signInfo.getJSONObject(i).optInt("is_double") == 1
                    val coinsMultiple = signInfo.getJSONObject(i).optString("coinsMultiple")
                    // Only isSign 0 counts as not checked. Any other value, including a missing
                    // field read as 0 by optInt... is treated as not checked as well, since optInt
                    // returns 0 for absent keys.
                    val checkStatus = if (isCheck == 0) CheckStatus.NOT_CHECKED else CheckStatus.CHECKED
                    checkList.add(
                        CheckInfo(
                            day,
                            checkStatus,
                            coins,
                            taskId,
                            taskType,
                            isDouble,
                            coinsMultiple,
                        )
                    )
                }
                if (checkList.size > 1) {
                    // The list is sorted by day so that index currentCheckDay - 1 lines up with
                    // that day.
                    checkList.sortBy {
                        it.day
                    }
                }
                checkedDays = data.optInt("sign_days", 0)
                // A vertical gradient from colorPrimary at the top to colorAccent at text height
                // is painted on the day counter. CLAMP holds the end colors beyond that range.
                val shader = LinearGradient(
                    0F, 0F, 0F, checkInDays?.textSize ?: 0F,
                    HBApplication.context.resources.getColor(R.color.colorPrimary),
                    HBApplication.context.resources.getColor(R.color.colorAccent),
                    Shader.TileMode.CLAMP
                )
                checkInDays?.paint?.shader = shader
                checkInDays?.text = checkedDays.toString()
                // This defaults to day 1 when the server omits current_day. The adapter gets the
                // same value so it can mark today.
                currentCheckDay = data.optInt("current_day", 1)
                checkAdapter.currentCheckDay = currentCheckDay
                checkAdapter.cancelAnimation()
                checkAdapter.notifyDataSetChanged()
                // The auto check-in runs here only if the fragment is on screen. Otherwise the
                // next onResume performs it.
                if (isVisible && isResumed) {
                    autoCheck()
                }
            }
        })
    }

    private fun requestSportInfo() {
        if (isRequestingSportData) {
            return
        }
        isRequestingSportData = true
        TaskRequestHelper.getSportTaskList(object : BaseCallback() {
            override fun onResponseFailed() {
                isRequestingSportData = false
            }

            override fun onResponseSucceed(resultData: ResultData) {
                isRequestingSportData = false
                // Every entry returned is kept, with no filtering. Unknown ids, types or statuses
                // still appear in the sport list.
                val data = resultData.data as JSONArray
                sportList.clear()
                for (i in 0 until data.length()) {
                    val id = getTaskId(data.getJSONObject(i).optInt("id"))
                    val type = getTaskType(data.getJSONObject(i).optInt("task_type"))
                    val status = getTaskStatus(data.getJSONObject(i).optInt("status"))
                    val bigTitle = data.getJSONObject(i).optString("big_title")
                    val smallTitle = data.getJSONObject(i).optString("small_title")
                    val isDouble = data.getJSONObject(i).optInt("is_double")
                    val coins = data.getJSONObject(i).optInt("coins")
                    val duration = data.getJSONObject(i).optInt("seconds")
                    val doneCount = data.getJSONObject(i).optInt("done_count")
                    val maxCount = data.getJSONObject(i).optInt("up_count")
                    sportList.add(
                        Task(id, bigTitle, smallTitle, coins, status, type, isDouble, duration, doneCount, maxCount)
                    )
                }
                sportAdapter.cancelAnimation()
                sportAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun requestTaskInfo() {
        if (isRequestingTaskData) {
            return
        }
        isRequestingTaskData = true
        TaskRequestHelper.getTaskList(object : BaseCallback() {
            override fun onResponseFailed() {
                isRequestingTaskData = false
            }

            override fun onResponseSucceed(resultData: ResultData) {
                isRequestingTaskData = false
                val data = resultData.data as JSONArray
                taskList.clear()
                for (i in 0 until data.length()) {
                    val id = getTaskId(data.getJSONObject(i).optInt("id"))
                    val type = getTaskType(data.getJSONObject(i).optInt("task_type"))
                    val status = getTaskStatus(data.getJSONObject(i).optInt("status"))
                    // An entry is dropped if any of its id, type or status maps to UNKNOWN. The
                    // video task is also hidden when the reward-video placement is off, and the
                    // game ad task when ads are disabled.
                    if (
                        id != TaskId.UNKNOWN
                        && type != TaskType.UNKNOWN
                        && status != TaskStatus.UNKNOWN
                        && (id != TaskId.WATCH_VIDEO_AD || HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo))
                        && (id != TaskId.GAME_AD || HBAdConfigManager.getAdEnable())
                    ) {
                        val bigTitle = data.getJSONObject(i).optString("big_title")
                        val smallTitle = data.getJSONObject(i).optString("small_title")
                        val isDouble = data.getJSONObject(i).optInt("is_double")
                        val coins = data.getJSONObject(i).optInt("coins")
                        val duration = data.getJSONObject(i).optInt("seconds")
                        val doneCount = data.getJSONObject(i).optInt("done_count")
                        val maxCount = data.getJSONObject(i).optInt("up_count")
                        taskList.add(
                            Task(id, bigTitle, smallTitle, coins, status, type, isDouble, duration, doneCount, maxCount)
                        )
                    }
                }
                taskAdapter.cancelAnimation()
                taskAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun todoTask(task: Task) {
        when (task.id) {
            TaskId.BIND_PHONE, TaskId.BIND_WEIXIN, TaskId.INPUT_INVITE_CODE -> {
                if (!UserInfoManager.isLogin()) {
                    val dialog = SimpleAlert(
                        activity,
                        "需要登录后才能做该任务哦~",
                        "去登录",
                        "取消"
                    )
                    dialog.setConfirmListener {
                        activity.startActivity(SingleTopIntent(activity, LoginPathChooseActivity::class.java))
                    }
                    activity.showDialog(dialog)
                    return
                }
            }
            else -> {
            }
        }

        when (task.id) {
            TaskId.WATCH_VIDEO_AD -> {
                activity.loadRewardVideoAd(
                    {
                        activity.getCoins(
                            task.type,
                            task.id
                        ) {
                            requestTaskInfo()
                        }
                    },
                    task.id
                )
            }
            TaskId.GAME_AD -> {
                activity.showGameAd()
                startFromTask = true
            }
            TaskId.SHARE_TO_FRIEND -> {
                // Sharing and inviting both use WXManager.inviteFriend but pass different request
                // values, 101 and 100. A completed share comes back through WXShareSuccessEvent.
                WXManager.inviteFriend(activity, 101)
            }
            TaskId.INVITE_FRIEND -> {
                WXManager.inviteFriend(activity, 100)
            }
            TaskId.BIND_PHONE -> {
                activity.startActivity(SingleTopIntent(activity, PhoneNumOperationActivity::class.java)
                    .putExtra(PhoneNumOperationActivity.EXTRA_BIND_PHONE_NUM, true))
            }
            TaskId.BIND_WEIXIN -> {
                WXManager.tryToBind(activity)
            }
            TaskId.INPUT_INVITE_CODE -> {
                startActivity(SingleTopIntent(activity, InviteCodeActivity::class.java))
            }
            TaskId.FIRST_TIME_WITHDRAW -> {
                activity.startActivity(SingleTopIntent(activity, WithdrawActivity::class.java))
            }
            TaskId.SPORT_DRINK, TaskId.SPORT_SWIM, TaskId.SPORT_SETUP_PUSHUP, TaskId.SPORT_WALK, TaskId.SPORT_RUN -> {
                // The sport task is reported as started with the count 1. The sport list is
                // refreshed only if the response code equals REQUEST_SUCCESS_CODE; any other code
                // shows the server message instead.
                TaskRequestHelper.taskDone(
                    task.type.value,
                    task.id.value,
                    1,
                    object : BaseCallback() {
                        override fun onResponseSucceed(resultData: ResultData) {
                            if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE) {
                                requestSportInfo()
                                Toast.makeText(activity, "开始运动吧~", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(activity, resultData.msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                )
                // The interstitial is shown as soon as the request is sent, without waiting for
                // its response.
                if (HBInterstitialAdManager.isAdPlacementEnable(Constants.adPlacementInterstitialSport)) {
                    activity.showInterstitialAd(Constants.adPlacementInterstitialSport)
                }
            }
            else -> {}
        }
    }
}
