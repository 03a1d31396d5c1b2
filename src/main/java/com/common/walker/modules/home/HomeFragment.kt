/*
 * Drives the home screen: today's step count, a main button that turns unclaimed steps into coins,
 * a daily task list and a sport task list loaded from the server, up to four floating coin
 * bubbles, a double-coins countdown and a bottom express ad. onCreateView registers with EventBus
 * and a step observer, onViewCreated binds views and sends the first requests, onResume refreshes
 * coins and the countdown, and onDestroyView undoes those registrations and stops animators,
 * timers and the ad. Server responses rebuild sportList and taskList in place, and the two
 * TaskAdapters read those same lists. Each bubble view carries its claim data as its tag, and coin
 * claims go through MainActivity.getCoins with a callback that re-requests the affected list.
 * EventBus events call the same request and refresh methods again.
 */
package com.common.walker.modules.home

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.common.walker.AdHelper
import com.common.walker.Constants
import com.common.walker.MainActivity
import com.common.walker.R
import com.common.walker.UserInfoManager
import com.common.walker.common.AdEnableEvent
import com.common.walker.common.OnItemClickListener
import com.common.walker.common.RefreshTaskEvent
import com.common.walker.common.SingleTopIntent
import com.common.walker.common.StepToCoinsRateChangedEvent
import com.common.walker.common.UserInfoChangedEvent
import com.common.walker.common.WXManager
import com.common.walker.common.utils.AnimationUtil
import com.common.walker.common.view.SimpleAlert
import com.common.walker.modules.earn.Task
import com.common.walker.modules.earn.TaskAdapter
import com.common.walker.modules.earn.TaskId
import com.common.walker.modules.earn.TaskStatus
import com.common.walker.modules.earn.TaskType
import com.common.walker.modules.earn.getTaskId
import com.common.walker.modules.earn.getTaskStatus
import com.common.walker.modules.earn.getTaskType
import com.common.walker.modules.home.alert.GetCoinsLimitAlert
import com.common.walker.modules.home.view.FullyLinearLayoutManager
import com.common.walker.modules.login.WeixinLoginAlert
import com.common.walker.modules.luckdraw.LuckDrawActivity
import com.common.walker.modules.match.MatchActivity
import com.common.walker.modules.me.InviteCodeActivity
import com.common.walker.modules.withdraw.WithdrawActivity
import com.common.walker.request.BaseCallback
import com.common.walker.request.MatchRequestHelper
import com.common.walker.request.ResultData
import com.common.walker.request.TaskRequestHelper
import com.common.walker.walk.WalkManager
import com.gyf.barlibrary.ImmersionBar
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBAdParams
import com.prinotec.cnadunion.adtype.express.HBExpressAd
import com.prinotec.cnadunion.adtype.express.HBExpressAdListener
import com.prinotec.cnadunion.adtype.express.HBExpressAdManager
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAdManager
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.analytics.reportException
import com.prinotec.cnframework.mmkv.HBMMKV
import com.prinotec.cnframework.utils.HBDisplayUtil

import java.io.IOException

import kotlin.random.Random

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray

/**
 * Fragment for the home tab; it relies on MainActivity for coin claims, dialogs and reward video
 * ads, and on EventBus events to know when to reload its data.
 */
@SuppressLint("SetTextI18n")
class HomeFragment : Fragment() {

    /**
     * Set in onAttach and used by nearly every method for context, dialogs, ads and coin claims,
     * so no method may run before the fragment is attached.
     */
    private lateinit var activity: MainActivity

    /**
     * Holds one floating animator per bubble view, rebuilt by startRandomCoinBubbleAnimation and
     * cancelled together when there are no coins or the view is destroyed.
     */
    private val randomCoinBubbleAnimators = arrayListOf<ValueAnimator>()
    /**
     * Maps a bubble position (0 to 3, as filled in requestRandomCoins) to its TextView; a linked
     * map keeps insertion order, so bubbles are visited in position order when animators are
     * built.
     */
    private val randomCoinsBubbleMap = linkedMapOf<Int, TextView?>()

    /**
     * Backing list of sportAdapter; it is cleared and refilled in place, so the adapter keeps the
     * same list instance and only needs notifyDataSetChanged.
     */
    private val sportList = arrayListOf<Task>()
    /**
     * Backing list of taskAdapter, refilled in place by requestTaskInfo; click handlers and the
     * double-coins tap read it by index or scan it for the sign-in task.
     */
    private val taskList = arrayListOf<Task>()
    private val sportAdapter = TaskAdapter(sportList)
    private val taskAdapter = TaskAdapter(taskList)
    /**
     * Guards against overlapping sport list requests; it is cleared in both the success and the
     * failure callback so the next request can go out.
     */
    private var isRequestingSportData = false
    /**
     * Same guard as isRequestingSportData, for the daily task list.
     */
    private var isRequestingTaskData = false

    /**
     * Pulsing scale animator for the main button, only running while enough unclaimed steps exist;
     * see refreshStepInfo.
     */
    private var getCoinButtonScaleAnimator: ValueAnimator? = null
    /**
     * Kept so the same observer instance can be unregistered in onDestroyView.
     */
    private var stepObserver: ContentObserver? = null
    /**
     * Pulse animator for the match and red package icons, only created when ads are enabled.
     */
    private var actionViewAnimator: ValueAnimator? = null
    /**
     * The express ad currently shown; it is released before being replaced and again in
     * onDestroyView, so at most one ad is held.
     */
    private var expressAd: HBExpressAd? = null
    /**
     * Created on the thread that builds the fragment; the step observer posts its callbacks here,
     * and onDestroyView drops any pending ones.
     */
    private val handler = Handler()
    /**
     * Countdown for double-coins mode; refreshDoubleCoinsView cancels the old one before creating
     * a new one, so only one runs at a time.
     */
    private var doubleCoinsModeTimer: CountDownTimer? = null

    /**
     * The host must be a MainActivity; attaching to any other activity throws ClassCastException
     * at the cast below.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as MainActivity
    }

    /**
     * Registers this fragment with EventBus and sets up the step observer before the layout
     * exists; both are undone in onDestroyView, which keeps registration balanced when the view is
     * recreated, since EventBus throws on a second registration of the same subscriber.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        EventBus.getDefault().register(this)
        // Whenever the stored step count changes, the step text and main button are refreshed
        // through refreshStepInfo.
        stepObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                refreshStepInfo()
            }
        }
        // Observes the "MMKV_TODAY_STEP" key, so step updates written elsewhere reach this screen
        // without polling.
        stepObserver?.let { HBMMKV.registerObserver(activity, it, "MMKV_TODAY_STEP") }
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Tears down everything started for this view: animators, handler callbacks, the EventBus
     * registration, the step observer, the shown ad and the countdown timer.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        cancelRandomCoinBubbleAnimation()
        cancelMainButtonAnimation()
        // Passing null removes every pending callback and message, so no queued observer callback
        // runs against a destroyed view.
        handler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
        stepObserver?.let { HBMMKV.unregisterObserver(activity, it) }
        actionViewAnimator?.cancel()
        expressAd?.release()
        doubleCoinsModeTimer?.cancel()
    }

    /**
     * Runs every time the tab becomes visible: sets a light status bar font, refreshes coins,
     * restarts the double-coins countdown from current user info, and reports today's steps to the
     * server.
     */
    override fun onResume() {
        super.onResume()
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .init()
        activity.requestCoinsInfo()
        refreshDoubleCoinsView()
        // The step report is sent on each resume; only success is handled, and only with a debug
        // log.
        MatchRequestHelper.reportSteps(WalkManager.todayStep, object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                Log.d(TAG, "resultData.code:${resultData.msg}")
            }
        })
        HBAnalytics.logEvent(activity, "home_fragment", "viewed")
    }

    /**
     * Wires all click handlers, shows or hides ad-only entry points, binds both RecyclerViews,
     * then sends the first data requests and preloads ads for placements that are enabled.
     */
    @SuppressLint("ObjectAnimatorBinding")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.withdrawButton)?.setOnClickListener {
            startActivity(SingleTopIntent(activity, WithdrawActivity::class.java))
        }
        requireView().findViewById<View>(R.id.doubleCoinsBg)?.setOnClickListener{
            val userInfo = UserInfoManager.userInfo
            if (userInfo?.doubleCoinsModeEnable == 1) {
                val dialog = SimpleAlert(activity, "做任务可以双倍获得金币~", "知道了", "")
                activity.showDialog(dialog)
            } else {
                var signInEnable = false
                for (task in taskList) {
                    if (task.id == TaskId.SIGN_IN && task.status == TaskStatus.TODO) {
                        signInEnable = true
                    }
                }
                if (signInEnable) {
                    val dialog = SimpleAlert(activity, "去签到可以开启双倍收益功能~", "知道了", "")
                    activity.showDialog(dialog)
                    return@setOnClickListener
                }
                val dialog = SignInAlertDialog(activity)
                activity.showDialog(dialog)
            }
        }
        // With ads enabled the match and red package icons are shown and pulse; otherwise they and
        // the double-coins group are hidden, and no pulse animator is created.
        if (HBAdConfigManager.adEnable) {
            requireView().findViewById<ImageView>(R.id.matchImageView)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.matchImageView)?.setOnClickListener {
                startActivity(SingleTopIntent(activity, MatchActivity::class.java))
            }
            requireView().findViewById<ImageView>(R.id.redPackageImageView)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.redPackageImageView)?.setOnClickListener {
                startActivity(SingleTopIntent(activity, LuckDrawActivity::class.java))
            }
            // Scale goes 1.0 to 1.1 and back within each 1200 ms cycle, applied to both icons from
            // the same animated value so they pulse together.
            actionViewAnimator = ValueAnimator.ofFloat(1.0f, 1.1f, 1.0f)
            actionViewAnimator?.duration = 1200
            actionViewAnimator?.repeatCount = ValueAnimator.INFINITE
            actionViewAnimator?.repeatMode = ValueAnimator.REVERSE
            actionViewAnimator?.addUpdateListener { animation ->
                requireView().findViewById<ImageView>(R.id.redPackageImageView).scaleX = animation.animatedValue as Float
                requireView().findViewById<ImageView>(R.id.redPackageImageView).scaleY = animation.animatedValue as Float
                requireView().findViewById<ImageView>(R.id.matchImageView).scaleX = animation.animatedValue as Float
                requireView().findViewById<ImageView>(R.id.matchImageView).scaleY = animation.animatedValue as Float
            }
            actionViewAnimator?.start()
        } else {
            requireView().findViewById<Group>(R.id.doubleCoinsGroup)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.redPackageImageView)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.matchImageView)?.visibility = View.GONE
        }
        // FullyLinearLayoutManager is used for both lists; the same pattern repeats for the sport
        // list below.
        requireView().findViewById<RecyclerView>(R.id.taskRecyclerView)?.layoutManager = FullyLinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.taskRecyclerView)?.adapter = taskAdapter
        taskAdapter.setOnItemClickListener(object : OnItemClickListener {
            @SuppressLint("SetTextI18n")
            override fun onClick(view: View, position: Int) {
                val bean = taskList[position]
                when (bean.status) {
                    TaskStatus.TODO -> {
                        todoTask(bean)
                        HBAnalytics.logEvent(activity, "task", "clicked", bean.id.idName + "_todo")
                    }
                    TaskStatus.CAN_GET -> {
                        // The refresh callback reloads the task list after the claim so the item's
                        // new status is shown.
                        activity.getCoins(bean.type, bean.id, false, null, null, null, null, false, refreshCallback = {
                            requestTaskInfo()
                        })
                        HBAnalytics.logEvent(activity, "task", "clicked", bean.id.idName + "_can_get")
                    }
                    TaskStatus.WAITING_TODO -> {
                        // do nothing
                        HBAnalytics.logEvent(activity, "task", "clicked", bean.id.idName + "_waiting")
                    }
                    TaskStatus.DONE -> {
                        // do nothing
                        HBAnalytics.logEvent(activity, "task", "clicked", bean.id.idName + "_done")
                    }
                    else -> {

                    }
                }
            }
        })
        // The sport list is bound the same way as the task list but claims its coins through its
        // own click handler.
        requireView().findViewById<RecyclerView>(R.id.sportRecyclerView)?.layoutManager = FullyLinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.sportRecyclerView)?.adapter = sportAdapter
        // Sport clicks follow the same status dispatch as tasks, with an extra step for CAN_GET
        // described below.
        sportAdapter.setOnItemClickListener(object : OnItemClickListener {
            @SuppressLint("SetTextI18n")
            override fun onClick(view: View, position: Int) {
                val bean = sportList[position]
                when (bean.status) {
                    TaskStatus.TODO -> {
                        todoTask(bean)
                        HBAnalytics.logEvent(activity, "sport", "clicked", bean.id.idName + "_todo")
                    }
                    TaskStatus.CAN_GET -> {
                        // For the five listed sport ids, when the reward video placement is
                        // enabled the coin claim runs only in the ad's completion callback; if it
                        // is disabled, and for every other id, coins are claimed at once; every
                        // path reloads the sport list afterwards.
                        when (bean.id) {
                            TaskId.SPORT_DRINK -> {
                                if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
                                    activity.showRewardVideoAd({
                                        activity.getCoins(bean.type, bean.id, false, null, null, null, null, false, refreshCallback = {
                                            requestSportInfo()
                                        })
                                    }, Constants.adPlacementRewardVideo)
                                } else {
                                    activity.getCoins(bean.type, bean.id, false, null, null, null, null, false, refreshCallback = {
                                        requestSportInfo()
                                    })
                                }
                            }
                            TaskId.SPORT_SWIM -> {
                                if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
                                    activity.showRewardVideoAd({
                                        activity.getCoins(bean.type, bean.id, false, null, null, null, null, false, refreshCallback = {
                                            requestSportInfo()
                                        })
                                    }, Constants.adPlacementRewardVideo)
                                } else {
                                    activity.getCoins(bean.type, bean.id, false, null, null, null, null, false, refreshCallback = {
                                        requestSportInfo()
                                    })
                                }
                            }
                            TaskId.SPORT_SETUP_PUSHUP -> {
                                if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
                                    activity.showRewardVideoAd({
                                        activity.getCoins(bean.type, bean.id, false, null, null, null, null, false, refreshCallback = {
                                            requestSportInfo()
                                        })
                                    }, Constants.adPlacementRewardVideo)
                                } else {
                                    activity.getCoins(bean.type, bean.id, false, null, null, null, null, false, refreshCallback = {
                                        requestSportInfo()
                                    })
                                }
                            }
                            TaskId.SPORT_WALK -> {
                                if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
                                    activity.showRewardVideoAd({
                                        activity.getCoins(bean.type, bean.id, false, null, null, null, null, false, refreshCallback = {
                                            requestSportInfo()
                                        })
                                    }, Constants.adPlacementRewardVideo)
                                } else {
                                    activity.getCoins(bean.type, bean.id, false, null, null, null, null, false, refreshCallback = {
                                        requestSportInfo()
                                    })
                                }
                            }
                            TaskId.SPORT_RUN -> {
                                if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
                                    activity.showRewardVideoAd({
                                        activity.getCoins(bean.type, bean.id, false, null, null, null, null, false, refreshCallback = {
                                            requestSportInfo()
                                        })
                                    }, Constants.adPlacementRewardVideo)
                                } else {
                                    activity.getCoins(bean.type, bean.id, false, null, null, null, null, false, refreshCallback = {
                                        requestSportInfo()
                                    })
                                }
                            }
                            else -> {
                                activity.getCoins(bean.type, bean.id, false, null, null, null, null, false, refreshCallback = {
                                    requestSportInfo()
                                })
                            }
                        }
                        // Logged right after the claim or ad is started, not after it succeeds.
                        HBAnalytics.logEvent(activity, "sport", "clicked", bean.id.idName + "_can_get")
                    }
                    TaskStatus.WAITING_TODO -> {
                        // do nothing
                        HBAnalytics.logEvent(activity, "sport", "clicked", bean.id.idName + "_waiting")
                    }
                    TaskStatus.DONE -> {
                        // do nothing
                        HBAnalytics.logEvent(activity, "sport", "clicked", bean.id.idName + "_done")
                    }
                    else -> {

                    }
                }
            }
        })
        // First load of both lists, the coin bubbles and the step display; later reloads come from
        // claims, resume and EventBus events.
        requestSportInfo()
        requestTaskInfo()
        requestRandomCoins()
        refreshStepInfo()
        // Only the bottom express ad is loaded and shown here; the other placements are merely
        // preloaded for later use.
        if(HBExpressAdManager.isAdPlacementEnable(Constants.adPlacementExpressHomeBottom)){
            loadExpressAd()
        }
        if (HBInterstitialAdManager.isAdPlacementEnable(Constants.adPlacementInterstitialStepWithdraw)) {
            HBInterstitialAdManager.preloadAd(activity, Constants.adPlacementInterstitialStepWithdraw)
        }
        if(HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)){
            HBRewardVideoAdManager.preloadAd(activity, Constants.adPlacementRewardVideo)
        }
        // 预加载广告
        if (HBExpressAdManager.isAdPlacementEnable("alert_express")) {
            // The alert ad width is the screen width less two 24 dp margins, computed the same way
            // as in loadExpressAd.
            HBExpressAdManager.preloadAd(activity, "alert_express",
                HBAdParams(HBDisplayUtil.px2Dp(activity, HBDisplayUtil.screenWidth(activity) - HBDisplayUtil.dp2Px(activity, 24f) * 2), 0f))
        }
        if (HBInterstitialAdManager.isAdPlacementEnable("interstitial")) {
            HBInterstitialAdManager.preloadAd(activity, "interstitial", null)
        }
        if(HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)){
            HBRewardVideoAdManager.preloadAd(activity, Constants.adPlacementRewardVideo)
        }
    }

    /**
     * Only cancels; the animator object stays, and startMainButtonAnimation replaces it on the
     * next start.
     */
    private fun cancelMainButtonAnimation() {
        getCoinButtonScaleAnimator?.cancel()
    }

    /**
     * Cancels any running pulse before creating a new one, because refreshStepInfo may call this
     * many times and an uncancelled old animator would keep scaling the button.
     */
    private fun startMainButtonAnimation() {
        getCoinButtonScaleAnimator?.cancel()
        // The button scales between 1.0 and 1.1 and back every 800 ms, without end, until
        // cancelled.
        getCoinButtonScaleAnimator = ValueAnimator.ofFloat(1f, 1.1f)
        getCoinButtonScaleAnimator?.repeatCount = ValueAnimator.INFINITE
        getCoinButtonScaleAnimator?.repeatMode = ValueAnimator.REVERSE
        getCoinButtonScaleAnimator?.duration = 800
        getCoinButtonScaleAnimator?.addUpdateListener { animation ->
            requireView().findViewById<Button>(R.id.mainButton)?.scaleX = animation.animatedValue as Float
            requireView().findViewById<Button>(R.id.mainButton)?.scaleY = animation.animatedValue as Float
        }
        getCoinButtonScaleAnimator?.start()
    }

    /**
     * Claims coins for the steps gained since the last claim and refreshes the step display when
     * the claim finishes.
     */
    private fun getStepCoins(trackLocation: Boolean = true) {
        // The increment is read before the claim is sent, so steps counted while the request is in
        // flight are not part of this claim.
        val stepInc = WalkManager.todayStepInc
        activity.getCoins(TaskType.STEP_WITHDRAW_COINS, TaskId.STEP_WITHDRAW_COINS,
            false, null, null, stepInc, null, false, refreshCallback = {
            refreshStepInfo()
        })
        // The claimed baseline moves to today's total as soon as the request is sent, without
        // waiting for the response.
        WalkManager.lastGetCoinsStep = WalkManager.todayStep
    }

    /**
     * Rebuilds the step text and the main button from WalkManager; each call replaces the button's
     * click listener, so only the latest state's action runs.
     */
    private fun refreshStepInfo() {
        requireView().findViewById<TextView>(R.id.todayStepCount)?.text = "${WalkManager.todayStep}"
        // The threshold is strict: 100 unclaimed steps still show the prompt to walk, 101 enable
        // the claim.
        if (WalkManager.todayStepInc > INC_STEP_COINS) {
            // Coins are the unclaimed steps divided by the current rate, rounded down; for example
            // 1555 steps at a rate of 10 give floor(155.5) = 155.
            val canGetCoins = Math.floor(WalkManager.todayStepInc / UserInfoManager.stepToCoinsRate).toInt()
            requireView().findViewById<Button>(R.id.mainButton)?.text = "立得${canGetCoins}金币"
            // A claim first asks AdHelper to show the withdraw interstitial, then sends the claim.
            requireView().findViewById<Button>(R.id.mainButton)?.setOnClickListener {
                AdHelper.showInterstitialAd(activity, Constants.adPlacementInterstitialStepWithdraw)
                getStepCoins()
                HBAnalytics.logEvent(activity, "main_button", "clicked", "withdraw")
            }
            startMainButtonAnimation()
        } else {
            // Below the threshold the button only shows a toast after the same interstitial call,
            // and the pulse is stopped.
            requireView().findViewById<Button>(R.id.mainButton)?.text = "快去走步吧"
            requireView().findViewById<Button>(R.id.mainButton)?.setOnClickListener {
                AdHelper.showInterstitialAd(activity, Constants.adPlacementInterstitialStepWithdraw)
                val toast = Toast.makeText(activity,"快去多多运动吧~", Toast.LENGTH_LONG)
                toast.show()
                HBAnalytics.logEvent(activity, "main_button", "clicked", "keep_going")
            }
            cancelMainButtonAnimation()
        }
    }

    /**
     * TAG labels debug logs; INC_STEP_COINS is the number of unclaimed steps that must be exceeded
     * before the main button offers a claim.
     */
    companion object {
        const val TAG = "HomeFragment"
        const val INC_STEP_COINS = 100
    }

    /**
     * Loads the sport task list and replaces sportList with it; a call while a request is pending
     * returns without doing anything.
     */
    @SuppressLint("SetTextI18n")
    internal fun requestSportInfo() {
        if (isRequestingSportData) {
            return
        }
        isRequestingSportData = true
        // Callbacks clear the busy flag first, so a refresh triggered from inside the parsing can
        // already be sent.
        TaskRequestHelper.getSportTaskList(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                isRequestingSportData = false
                // The response data is expected to be a JSONArray of task objects; missing fields
                // fall back to optInt and optString defaults.
                val data = resultData.data as JSONArray
                // Entries are added unfiltered, so unlike the task list, ids, types or statuses
                // that map to UNKNOWN stay in the sport list.
                sportList.clear()
                for (index in 0 until data.length()) {
                    val id = getTaskId(data.getJSONObject(index).optInt("id"))
                    val type = getTaskType(data.getJSONObject(index).optInt("task_type"))
                    val status = getTaskStatus(data.getJSONObject(index).optInt("status"))
                    val bigTitle = data.getJSONObject(index).optString("big_title")
                    val smallTitle = data.getJSONObject(index).optString("small_title")
                    val isDoubleEnable = data.getJSONObject(index).optInt("is_double")
                    val coin = data.getJSONObject(index).optInt("coins")
                    val seconds = data.getJSONObject(index).optInt("seconds")
                    val doneCount = data.getJSONObject(index).optInt("done_count")
                    val upCount = data.getJSONObject(index).optInt("up_count")
                    val bean = Task(id, bigTitle, smallTitle, coin, status, type, isDoubleEnable = isDoubleEnable,
                        seconds = seconds, doneCount = doneCount, upCount = upCount)
                    sportList.add(bean)
                }
                // Any item animation in the adapter is cancelled before the whole list is redrawn
                // from the new data.
                sportAdapter.cancelAnimation()
                sportAdapter.notifyDataSetChanged()
            }

            override fun onResponseFailed() {
                isRequestingSportData = false
            }
        })
    }

    /**
     * Loads the daily task list and replaces taskList with it, skipping entries that can't be
     * shown; duplicate calls while pending return at once.
     */
    internal fun requestTaskInfo() {
        if (isRequestingTaskData) {
            return
        }
        isRequestingTaskData = true
        TaskRequestHelper.getTaskList(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                isRequestingTaskData = false
                val data = resultData.data as JSONArray
                taskList.clear()
                for (index in 0 until data.length()) {
                    val id = getTaskId(data.getJSONObject(index).optInt("id"))
                    val type = getTaskType(data.getJSONObject(index).optInt("task_type"))
                    val status = getTaskStatus(data.getJSONObject(index).optInt("status"))
                    // Entries whose id, type or status maps to UNKNOWN are dropped, so the adapter
                    // and the click handlers only see known values.
                    if (id == TaskId.UNKNOWN || type == TaskType.UNKNOWN || status == TaskStatus.UNKNOWN) {
                        continue
                    }
                    // The watch-video task is hidden when the reward video placement is disabled,
                    // since starting it would need that ad.
                    if (id == TaskId.WATCH_VIDEO_AD
                        && !HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
                        continue
                    }
                    val bigTitle = data.getJSONObject(index).optString("big_title")
                    val smallTitle = data.getJSONObject(index).optString("small_title")
                    val isDoubleEnable = data.getJSONObject(index).optInt("is_double")
                    val coin = data.getJSONObject(index).optInt("coins")
                    val seconds = data.getJSONObject(index).optInt("seconds")
                    val doneCount = data.getJSONObject(index).optInt("done_count")
                    val upCount = data.getJSONObject(index).optInt("up_count")
                    val bean = Task(id, bigTitle, smallTitle, coin, status, type, isDoubleEnable = isDoubleEnable,
                        seconds = seconds, doneCount = doneCount, upCount = upCount)
                    taskList.add(bean)
                }
                taskAdapter.cancelAnimation()
                taskAdapter.notifyDataSetChanged()
            }

            override fun onResponseFailed() {
                isRequestingTaskData = false
            }
        })
    }

    internal fun todoTask(task: Task) {
        when (task.id) {
            TaskId.INVITE_FRIEND -> {
                // The second argument differs between this call and the one for SHARE_TO_FRIEND;
                // it is passed through to WXManager unchanged.
                WXManager.inviteFriend(activity, 100)
            }
            // The coins are claimed only from the reward video's completion callback, then the
            // task list is reloaded.
            TaskId.WATCH_VIDEO_AD -> {
                activity.showRewardVideoAd({
                    activity.getCoins(task.type, task.id, false, null, null, null, null, false, refreshCallback = {
                        requestTaskInfo()
                    })
                })
            }
            // Binding needs a logged-in user; otherwise a dialog offers login, and confirming it
            // opens the Weixin login dialog.
            TaskId.BIND_WEIXIN -> {
                if (!UserInfoManager.isLogin) {
                    val dialog = SimpleAlert(activity, "需要登录后才能做该任务哦~", "去登录", "取消")
                    dialog.setConfirmListener {
                        val dialog = WeixinLoginAlert(activity)
                        activity.showDialog(dialog)
                    }
                    activity.showDialog(dialog)
                } else {
                    WXManager.tryToBind(activity)
                }
            }
            TaskId.FIRST_TIME_WITHDRAW -> {
                activity.startActivity(SingleTopIntent(activity, WithdrawActivity::class.java))
            }
            TaskId.SPORT_DRINK -> {
                // The sport tasks report one completion to the server; code 0 reloads the sport
                // list and shows a start toast, any other code shows the server message.
                TaskRequestHelper.taskDone(task.type.value, task.id.value, 1, object : BaseCallback() {
                    override fun onResponseSucceed(resultData: ResultData) {
                        if (resultData.code == 0) {
                            requestSportInfo()
                            val toast = Toast.makeText(activity,"开始运动吧~", Toast.LENGTH_LONG)
                            toast.show()
                        } else {
                            val toast = Toast.makeText(activity, resultData.msg, Toast.LENGTH_LONG)
                            toast.show()
                        }
                    }
                })
                // The interstitial is shown right after the request is sent, whether or not the
                // server accepts it.
                if (HBInterstitialAdManager.isAdPlacementEnable("interstitial")) {
                    activity.showInterstitialAd("interstitial")
                }
            }
            TaskId.SPORT_SWIM -> {
                TaskRequestHelper.taskDone(task.type.value, task.id.value, 1, object : BaseCallback() {
                    override fun onResponseSucceed(resultData: ResultData) {
                        if (resultData.code == 0) {
                            requestSportInfo()
                            val toast = Toast.makeText(activity,"开始运动吧~", Toast.LENGTH_LONG)
                            toast.show()
                        } else {
                            val toast = Toast.makeText(activity, resultData.msg, Toast.LENGTH_LONG)
                            toast.show()
                        }
                    }
                })
                if (HBInterstitialAdManager.isAdPlacementEnable("interstitial")) {
                    activity.showInterstitialAd("interstitial")
                }
            }
            TaskId.SPORT_SETUP_PUSHUP -> {
                TaskRequestHelper.taskDone(task.type.value, task.id.value, 1, object : BaseCallback() {
                    override fun onResponseSucceed(resultData: ResultData) {
                        if (resultData.code == 0) {
                            requestSportInfo()
                            val toast = Toast.makeText(activity,"开始运动吧~", Toast.LENGTH_LONG)
                            toast.show()
                        } else {
                            val toast = Toast.makeText(activity, resultData.msg, Toast.LENGTH_LONG)
                            toast.show()
                        }
                    }
                })
                if (HBInterstitialAdManager.isAdPlacementEnable("interstitial")) {
                    activity.showInterstitialAd("interstitial")
                }
            }
            TaskId.SPORT_WALK -> {
                TaskRequestHelper.taskDone(task.type.value, task.id.value, 1, object : BaseCallback() {
                    override fun onResponseSucceed(resultData: ResultData) {
                        if (resultData.code == 0) {
                            requestSportInfo()
                            val toast = Toast.makeText(activity,"开始运动吧~", Toast.LENGTH_LONG)
                            toast.show()
                        } else {
                            val toast = Toast.makeText(activity, resultData.msg, Toast.LENGTH_LONG)
                            toast.show()
                        }
                    }
                })
                if (HBInterstitialAdManager.isAdPlacementEnable("interstitial")) {
                    activity.showInterstitialAd("interstitial")
                }
            }
            TaskId.SPORT_RUN -> {
                TaskRequestHelper.taskDone(task.type.value, task.id.value, 1, object : BaseCallback() {
                    override fun onResponseSucceed(resultData: ResultData) {
                        if (resultData.code == 0) {
                            requestSportInfo()
                            val toast = Toast.makeText(activity,"开始运动吧~", Toast.LENGTH_LONG)
                            toast.show()
                        } else {
                            val toast = Toast.makeText(activity, resultData.msg, Toast.LENGTH_LONG)
                            toast.show()
                        }
                    }
                })
                if (HBInterstitialAdManager.isAdPlacementEnable("interstitial")) {
                    activity.showInterstitialAd("interstitial")
                }
            }
            TaskId.SHARE_TO_FRIEND -> {
                WXManager.inviteFriend(activity, 101)
            }
            // Entering an invite code follows the same login gate as binding Weixin before opening
            // InviteCodeActivity.
            TaskId.INPUT_INVITE_CODE -> {
                if (!UserInfoManager.isLogin) {
                    val dialog = SimpleAlert(activity, "需要登录后才能做该任务哦~", "去登录", "取消")
                    dialog.setConfirmListener {
                        val dialog = WeixinLoginAlert(activity)
                        activity.showDialog(dialog)
                    }
                    activity.showDialog(dialog)
                } else {
                    startActivity(SingleTopIntent(activity, InviteCodeActivity::class.java))
                }
            }
            else -> {
            }
        }
    }

    /**
     * Loads the bottom express ad and, on success, puts it in the ad container; the container is
     * hidden again if the ad later fails to render.
     */
    private fun loadExpressAd() {
        // The requested width is the screen width less two 24 dp margins; a height of 0 is passed
        // in HBAdParams.
        val width = HBDisplayUtil.px2Dp(activity, HBDisplayUtil.screenWidth(activity) - HBDisplayUtil.dp2Px(activity, 24f) * 2)
        HBAnalytics.logEvent(activity, "ad", Constants.adPlacementExpressHomeBottom, "load")
        HBExpressAdManager.loadAd(activity, Constants.adPlacementExpressHomeBottom, object : HBAdLoadListener<HBExpressAd> {
            override fun onSucceed(ad: HBExpressAd) {
                // The result is dropped when the view is already destroyed or its layout has no
                // ad container.
                if (view?.findViewById<FrameLayout>(R.id.adContainer) == null) {
                    return
                }
                // The outer container is made visible and the inner one emptied before the new ad
                // is shown, so an old ad view is not left beside it.
                requireView().findViewById<FrameLayout>(R.id.container)?.visibility = View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.adContainer)?.removeAllViews()
                // The previous ad is released before the new one replaces it, keeping at most one
                // live ad.
                expressAd?.release()
                expressAd = ad
                expressAd?.show(requireView().findViewById(R.id.adContainer), object : HBExpressAdListener {
                    override fun onAdViewed() {
                        Log.d(TAG, "广告展示")
                        HBAnalytics.logEvent(activity, "ad_${ad.getAdProviderName()}", Constants.adPlacementExpressHomeBottom, "viewed")
                        HBAnalytics.logEvent(activity, "ad", Constants.adPlacementExpressHomeBottom, "viewed")
                    }

                    override fun onAdClicked() {
                        Log.d(TAG, "广告被点击")
                        HBAnalytics.logEvent(activity, "ad_${ad.getAdProviderName()}", Constants.adPlacementExpressHomeBottom, "clicked")
                        HBAnalytics.logEvent(activity, "ad", Constants.adPlacementExpressHomeBottom, "clicked")
                    }

                    // A render failure hides the whole container, leaving no empty space on the
                    // screen.
                    override fun onAdFailed(message: String) {
                        requireView().findViewById<FrameLayout>(R.id.container)?.visibility = View.GONE
                        Log.d(TAG, "message: $message")
                        HBAnalytics.logEvent(activity, "ad_${ad.getAdProviderName()}", Constants.adPlacementExpressHomeBottom, "failed")
                        HBAnalytics.logEvent(activity, "ad", Constants.adPlacementExpressHomeBottom, "failed")
                    }
                }, activity)
            }

            // A failed load only logs; the container keeps whatever visibility it had.
            override fun onFailed(message: String) {
                Log.d(TAG, "message $message")
                HBAnalytics.logEvent(activity, "ad", Constants.adPlacementExpressHomeBottom, "ad_failed")
            }
        }, HBAdParams(width, 0f))
    }

    /**
     * Shows the double-coins area according to ad availability and user info, restarting the
     * countdown when double mode is active.
     */
    @SuppressLint("SetTextI18n")
    private fun refreshDoubleCoinsView() {
        // With ads disabled every part of the area is set INVISIBLE, not GONE, so it still takes
        // up its layout space.
        if (!HBAdConfigManager.adEnable) {
            requireView().findViewById<View>(R.id.doubleCoinsBg)?.visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.videoPlayImageView)?.visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.doubleCoinsTextView1)?.visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.doubleCoinsTextView2)?.visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.doubleCoinsCountdown)?.visibility = View.INVISIBLE
            return
        }
        requireView().findViewById<View>(R.id.doubleCoinsBg)?.visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.videoPlayImageView)?.visibility = View.VISIBLE
        val userInfo = UserInfoManager.userInfo
        // Double mode shows only when the flag is 1 and seconds remain; otherwise the inactive
        // image shows and any running timer is cancelled.
        if (userInfo?.doubleCoinsModeEnable == 1 && userInfo.doubleCoinsModeSeconds > 0) {
            requireView().findViewById<ImageView>(R.id.doubleCoinsTextView1)?.visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.doubleCoinsTextView2)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.doubleCoinsCountdown)?.visibility = View.VISIBLE
            doubleCoinsModeTimer?.cancel()
            // The timer runs for the remaining seconds, ticking once a second; on finish it calls
            // UserInfoManager.updateUserInfo, and the view itself only changes back when this
            // method runs again, for example from onResume or a UserInfoChangedEvent.
            doubleCoinsModeTimer = object : CountDownTimer((userInfo.doubleCoinsModeSeconds) * 1000L, 1000) {
                override fun onFinish() {
                    UserInfoManager.updateUserInfo()
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Formats minutes and zero-padded seconds; for example 125000 ms gives 125000
                    // / 60000 = 2 minutes and 125 % 60 = 5 seconds, shown as "2:05".
                    val leftSeconds = (millisUntilFinished / 1000) % 60
                    requireView().findViewById<TextView>(R.id.doubleCoinsCountdown)?.text =
                        "${millisUntilFinished / 60000}:" +
                                "${if (leftSeconds < 10) 0 else ""}" +
                                leftSeconds
                }

            }
            doubleCoinsModeTimer?.start()
        } else {
            requireView().findViewById<ImageView>(R.id.doubleCoinsTextView1)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.doubleCoinsTextView2)?.visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.doubleCoinsCountdown)?.visibility = View.INVISIBLE
            doubleCoinsModeTimer?.cancel()
        }
    }

    /**
     * One random coin bubble as parsed from the server; stored as the bubble view's tag so a click
     * knows what to claim.
     */
    data class RandomCoins(
        val taskId: Int,
        val taskType: Int,
        val coins: Int,
        val position: Int,
        val status: Int,
        val doubleCoinsEnable: Int
    )

    /**
     * Binds the four bubble views to positions 0 to 3, then loads the random coin data and shows,
     * hides and animates bubbles to match it.
     */
    @SuppressLint("SetTextI18n", "ObjectAnimatorBinding")
    private fun requestRandomCoins() {
        randomCoinsBubbleMap[0] = requireView().findViewById(R.id.coinLeftTop)
        randomCoinsBubbleMap[1] = requireView().findViewById(R.id.coinLeftBottom)
        randomCoinsBubbleMap[2] = requireView().findViewById(R.id.coinRightTop)
        randomCoinsBubbleMap[3] = requireView().findViewById(R.id.coinRightBottom)
        /**
         * Click listeners are set again on each call; a bubble with no RandomCoins tag ignores
         * clicks, which is why getRandomCoins clears the tag after claiming.
         */
        for (view in randomCoinsBubbleMap.values) {
            view?.setOnClickListener {
                if (it.tag == null) {
                    return@setOnClickListener
                }
                if (it.tag is RandomCoins) {
                    getRandomCoins(it, it.tag as RandomCoins)
                }
            }
        }
        TaskRequestHelper.getRandomCoinsInfo(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                val data = resultData.data as JSONArray
                var isHasCoins = false
                for (index in 0 until data.length()) {
                    // The server's position picks the bubble; a position outside 0 to 3 finds no
                    // view, and the safe calls skip it.
                    val taskId =  data.getJSONObject(index).optInt("task_id")
                    val taskType =  data.getJSONObject(index).optInt("task_type")
                    val coins =  data.getJSONObject(index).optInt("coins")
                    val position =  data.getJSONObject(index).optInt("position")
                    val status =  data.getJSONObject(index).optInt("status")
                    val doubleCoinsEnable =  data.getJSONObject(index).optInt("is_double")
                    // Only status 0 with a positive coin count gets a bubble; any other entry
                    // hides its bubble and clears its text and tag.
                    if (status == 0 && coins > 0) {
                        randomCoinsBubbleMap[position]?.tag = RandomCoins(taskId, taskType, coins, position, status, doubleCoinsEnable)
                        randomCoinsBubbleMap[position]?.background = activity.getDrawable(R.drawable.ic_bubble_coins)
                        randomCoinsBubbleMap[position]?.text = "$coins"
                        // Only a hidden bubble fades in, so a bubble already visible just updates
                        // its text without flashing.
                        if (randomCoinsBubbleMap[position]?.visibility != View.VISIBLE) {
                            randomCoinsBubbleMap[position]?.let { AnimationUtil.fadeInAnim(it) }
                        }
                        isHasCoins = true
                    } else {
                        randomCoinsBubbleMap[position]?.visibility = View.INVISIBLE
                        randomCoinsBubbleMap[position]?.text = null
                        randomCoinsBubbleMap[position]?.tag = null
                    }
                }
                // Floating starts if at least one bubble has coins and stops when none do.
                if (isHasCoins) {
                    startRandomCoinBubbleAnimation()
                } else {
                    cancelRandomCoinBubbleAnimation()
                }
            }
        })
    }

    /**
     * Cancels without clearing the list; startRandomCoinBubbleAnimation clears it before building
     * new animators.
     */
    private fun cancelRandomCoinBubbleAnimation() {
        for (animator in randomCoinBubbleAnimators) {
            animator.cancel()
        }
    }

    /**
     * Replaces all bubble animators with new ones, one per bubble view, including hidden ones.
     */
    private fun startRandomCoinBubbleAnimation() {
        for (animator in randomCoinBubbleAnimators) {
            animator.cancel()
        }
        randomCoinBubbleAnimators.clear()
        for (view in randomCoinsBubbleMap.values) {
            // Each bubble moves vertically between 1 px and 4 dp in px and back every 800 ms,
            // starting after a random delay from 0 to 799 ms.
            val animator = ValueAnimator.ofFloat(1f, HBDisplayUtil.dp2Px(activity, 4f))
            animator.repeatCount = ValueAnimator.INFINITE
            animator.repeatMode = ValueAnimator.REVERSE
            // Random start delay so the bubbles don't float in sync
            animator.startDelay = Random.nextLong(800)
            animator.duration = 800
            animator.addUpdateListener {
                view?.translationY = it.animatedValue as Float
            }
            animator.start()
            randomCoinBubbleAnimators.add(animator)
        }
    }

    /**
     * Claims one bubble's coins: checks the random coin limit, plays a coin sound, fades the
     * bubble out and sends the claim; checkLimit false skips the limit check.
     */
    internal fun getRandomCoins(view: View, randomCoins: RandomCoins, checkLimit: Boolean = true) {
        // When the limit is hit, the dialog offers a reward video; after it, the limit is reset
        // and this method runs again with checkLimit false, so it cannot show the dialog twice.
        if (GetCoinsLimitHelper.isLimitToGetRandomCoins(randomCoins.coins) && checkLimit) {
            val dialog = GetCoinsLimitAlert(
                activity,
                GetCoinsLimitAlert.LimitType.RANDOM_COINS_LIMIT,
                randomCoins.coins
            )
            dialog.setConfirmButtonClickedListener {
                activity.showRewardVideoAd({
                    GetCoinsLimitHelper.resetLimitToGetRandomCoins()
                    getRandomCoins(view, randomCoins, false)
                    dialog.dismiss()
                })
            }
            dialog.show()
            return
        }
        try {
            // The sound player is prepared synchronously and released when playback completes.
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer.setDataSource(
                activity,
                Uri.parse("android.resource://${activity.packageName}/${R.raw.coin}")
            )
            mediaPlayer.prepare()
            mediaPlayer.setOnCompletionListener {
                mediaPlayer.release()
            }
            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val streamCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Volume follows the music stream's current level as a fraction; for example level 6
            // of a maximum 15 plays at 0.4.
            val volume = streamCurrent / max.toFloat()
            mediaPlayer.setVolume(volume, volume)
            mediaPlayer.start()
        } catch (e: IOException) {
            reportException(e)
        }
        AnimationUtil.fadeOutAnim(view)
        // The tag is cleared at once so further clicks on the fading bubble return early in the
        // click listener.
        view.tag = null
        // The bubble position is passed with the claim; the refresh callback is empty, so the
        // bubbles are not reloaded here.
        activity.getCoins(TaskType.RANDOM_COINS, TaskId.RANDOM_COINS,
            false, randomCoins.position, null, null, null, false, refreshCallback = {
            })
        HBAnalytics.logEvent(activity, "random_coins", "clicked", "position_" + randomCoins.position)
    }

    /**
     * A change in user info can affect double mode, bubbles and both task lists, so all of them
     * are refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoChangedEvent) {
        refreshDoubleCoinsView()
        requestRandomCoins()
        requestSportInfo()
        requestTaskInfo()
    }

    /**
     * A new step-to-coins rate changes the claimable coin count shown on the main button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: StepToCoinsRateChangedEvent) {
        refreshStepInfo()
    }

    /**
     * When ads become enabled, the bubbles are reloaded and the bottom express ad is loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AdEnableEvent) {
        requestRandomCoins()
        loadExpressAd()
    }

    /**
     * Lets other screens ask for both task lists to be reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshTaskEvent(event: RefreshTaskEvent) {
        requestSportInfo()
        requestTaskInfo()
    }
}
