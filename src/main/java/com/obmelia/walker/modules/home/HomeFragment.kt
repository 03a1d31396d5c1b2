/*
 * Shows the home screen as one RecyclerView: row 0 is a header with today's steps, coins, four
 * random-coin bubbles, a breakthrough list and a sport chart, and every later row is a news item
 * or an express ad from newsList. requestNews pages news in through NewsRequestHelper and places
 * ads at every fifth index, taking them from standbyAdsList. loadExpressAd fetches ads three at a
 * time, places what fits and keeps the rest in standbyAdsList. EventBus events and an HBMMKV
 * observer on today's step key redraw parts of the header. onCreateView registers both, and
 * onDestroyView unregisters them and destroys every ad still held.
 */
package com.obmelia.walker.modules.home

import android.animation.ValueAnimator
import android.content.Context
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.RenderMode
import com.obmelia.walker.Constants.INSTANCE as Constants
import com.obmelia.walker.MainActivity
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.common.AdEnableEvent
import com.obmelia.walker.common.CoinsChangedEvent
import com.obmelia.walker.common.CommonUtils
import com.obmelia.walker.common.StepToCoinsRateChangedEvent
import com.obmelia.walker.common.UserInfoChangedEvent
import com.obmelia.walker.common.utils.AnimationUtil
import com.obmelia.walker.common.view.GlideRoundTransform
import com.obmelia.walker.modules.earn.TaskId
import com.obmelia.walker.modules.earn.TaskType
import com.obmelia.walker.modules.home.alert.GetCoinsLimitAlert
import com.obmelia.walker.modules.music.MusicHelper
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.MatchRequestHelper
import com.obmelia.walker.request.NewsRequestHelper.INSTANCE as NewsRequestHelper
import com.obmelia.walker.request.ResultData
import com.obmelia.walker.request.TaskRequestHelper
import com.obmelia.walker.walk.WalkManager.INSTANCE as WalkManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAdManager
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.mmkv.HBMMKV
import com.prinotec.cnframework.utils.HBDeviceUtil
import com.prinotec.cnframework.utils.HBDisplayUtil

import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.android.synthetic.main.item_home_header.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject


import kotlin.math.floor
import kotlin.random.Random
import com.obmelia.walker.modules.home.GetCoinsLimitHelper.INSTANCE as GetCoinsLimitHelper

class HomeFragment : Fragment() {
    /**
     * Set in onAttach by casting the context, so the host must be a MainActivity or onAttach
     * throws; reading it before onAttach throws UninitializedPropertyAccessException.
     */
    lateinit var activity: MainActivity

    /**
     * Copied from the last successful response's totalPage. While it is still 0, a load-more stops
     * at once, because page 1 is already >= 0.
     */
    private var totalNewsPageCount = 0
    /**
     * Created on the first loadExpressAd call that gets past the ad-enable check, then reused; it
     * stays null if creation throws, so the next call tries again.
     */
    private var ttAdNative: TTAdNative? = null
    /**
     * Set by the scroll listener before a load-more and cleared on every exit path of requestNews,
     * so the listener fires only one page request at a time.
     */
    private var isLoadingMore = false
    /**
     * Ads that were loaded but had no slot yet; requestNews takes them from the front as it places
     * new pages.
     */
    private val standbyAdsList = mutableListOf<TTNativeExpressAd>()
    /**
     * Holds NewsData and TTNativeExpressAd mixed; adapter position p reads index p - 1, because
     * position 0 is the header.
     */
    private val newsList = mutableListOf<Any>()
    /**
     * Page last requested; reset to 1 on refresh and raised by one before each load-more request.
     */
    var currentNewsPageIndex = 1
    /**
     * Kept so that onDestroyView unregisters the same instance that onCreateView registered.
     */
    private var stepObserver: ContentObserver? = null

    companion object {
        const val TAG = "HomeFragment"
        const val DOUBLE_COINS_ENABLE = 1
        const val INC_STEP_COINS = 100

        const val MMKV_LAST_CLICKED_GAME_OR_READ_BUBBLE_TIME = "MMKV_LAST_CLICKED_GAME_OR_READ_BUBBLE_TIME"
    }

    class RandomGame {

    }

    /**
     * An inner class, so it reads newsList and activity from this fragment directly.
     */
    val homeAdapter = HomeAdapter()
    /**
     * The no-argument Handler uses the Looper of the thread that constructs the fragment; the step
     * observer's onChange is delivered through it.
     */
    private val handler = Handler()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Registered per view and unregistered in onDestroyView, because the subscribers write to
        // header views that live only as long as the view.
        EventBus.getDefault().register(this)
        // Each change to the MMKV_TODAY_STEP key seen through HBMMKV redraws the step section of
        // the header.
        stepObserver = object : ContentObserver(handler){
            override fun onChange(selfChange: Boolean) {
                homeAdapter.refreshStepInfo()
            }
        }
        stepObserver?.let {
            HBMMKV.registerObserver(activity, it, "MMKV_TODAY_STEP")
        }
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // recycler view
        val linearLayoutManager = object : LinearLayoutManager(activity) {
            // Laying out one extra screen height of rows, together with the prefetch count of 20
            // and the view cache of 20 below, lets rows just off screen be bound before the user
            // scrolls to them.
            override fun getExtraLayoutSpace(state: RecyclerView.State?): Int {
                return HBDisplayUtil.screenWithOutNavigationBarHeight(activity)
            }
        }
        linearLayoutManager.initialPrefetchItemCount = 20
        homeRecyclerView?.layoutManager = linearLayoutManager
        homeRecyclerView?.adapter = homeAdapter
        homeRecyclerView?.setItemViewCacheSize(20)
        homeRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = homeRecyclerView?.layoutManager as LinearLayoutManager
                // Fires once the last visible position is within 5 of the end. With a header and
                // 20 rows (itemCount 21), that is position 16 or later; dy > 0 limits it to
                // downward scrolls.
                if (layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 5) {
                    if (dy > 0 && !isLoadingMore) {
                        isLoadingMore = true
                        requestNews(false)
                    }
                }
            }
        })
        // swipeRefreshLayout
        swipeRefreshLayout?.setColorSchemeResources(R.color.colorPrimary)
        // Pull-to-refresh reloads page 1 and posts UserInfoChangedEvent, which this fragment also
        // receives, so the header bubbles and breakthrough list are fetched again too.
        swipeRefreshLayout?.setOnRefreshListener {
            requestNews(true)
            EventBus.getDefault().post(UserInfoChangedEvent())
        }
        // request data
        requestNews(true)
        // ad
        loadExpressAd()
    }

    override fun onResume() {
        super.onResume()
        // Applied on every resume so that the light status-bar text is set again after other
        // screens change it.
        ImmersionBar.with(this).statusBarDarkFont(false).init()
        activity.requestCoinsInfo()
        homeAdapter.refreshDoubleCoinsView()
        // report today's steps
        MatchRequestHelper.reportSteps(WalkManager.todayStep, OnResumeCallback())
        HBAnalytics.logEvent(activity, "home_fragment", "viewed")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        homeAdapter.release()
        // Listeners are cleared before destroy so that no ad callback reaches a holder whose view
        // is gone; feed ads and standby ads are treated alike.
        newsList.forEach {
            if (it is TTNativeExpressAd) {
                it.setExpressInteractionListener(null)
                it.destroy()
            }
        }
        newsList.clear()
        standbyAdsList.forEach {
            it.setExpressInteractionListener(null)
            it.destroy()
        }
        standbyAdsList.clear()
        // Unregistered after the adapter is released, matching the registration made in
        // onCreateView.
        EventBus.getDefault().unregister(this)
        stepObserver?.let {
            HBMMKV.unregisterObserver(activity, it)
        }
    }

    fun scrollToHomePageTop() {
        homeRecyclerView?.smoothScrollToPosition(0)
    }

    fun isHomePageTopVisible(): Boolean {
        // canScrollVertically(-1) is false when the list cannot move up any further; a missing
        // view yields null, which also counts as at the top.
        return homeRecyclerView?.canScrollVertically(-1) != true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AdEnableEvent) {
        loadExpressAd()
        homeAdapter.headerView ?: return
        homeAdapter.requestRandomCoins()
        homeAdapter.refreshBreakthroughList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoChangedEvent) {
        homeAdapter.refreshDoubleCoinsView()
        homeAdapter.headerView ?: return
        homeAdapter.requestRandomCoins()
        homeAdapter.refreshBreakthroughList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CoinsChangedEvent) {
        homeAdapter.refreshCoinsInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: StepToCoinsRateChangedEvent) {
        homeAdapter.refreshStepInfo()
    }

    /**
     * On refresh the page resets to 1. Otherwise, with totalNewsPageCount 3, page 3 shows the
     * toast and stops, while page 2 becomes 3 and is requested.
     */
    private fun requestNews(isRefresh: Boolean) {
        if (isRefresh) {
            currentNewsPageIndex = 1
        } else {
            // already get all data
            if (currentNewsPageIndex >= totalNewsPageCount) {
                swipeRefreshLayout?.isRefreshing = false
                isLoadingMore = false
                Toast.makeText(activity, "没有更多了哦~", Toast.LENGTH_LONG).show()
                return
            }
            currentNewsPageIndex += 1
        }
        NewsRequestHelper.getNewsList(currentNewsPageIndex, object : BaseCallback() {
            override fun onResponseFailed() {
                swipeRefreshLayout?.isRefreshing = false
                isLoadingMore = false
            }

            override fun onResponseSucceed(resultData: ResultData) {
                // The cast requires the response data to be a JSONObject, or it throws
                // ClassCastException.
                val data = resultData.data as JSONObject
                totalNewsPageCount = data.optInt("totalPage")
                // On refresh, ads already placed in the feed are destroyed before the list is
                // emptied; ads waiting in standbyAdsList are kept for the new page.
                if (isRefresh) {
                    newsList.forEach {
                        if (it is TTNativeExpressAd) {
                            it.setExpressInteractionListener(null)
                            it.destroy()
                        }
                    }
                    newsList.clear()
                }
                val listString = data.optString("list")
                // Gson parses the list string into NewsData objects, using NewsListTypeToken for
                // the generic list type.
                val pageNews: MutableList<NewsData> = Gson().fromJson(listString, NewsListTypeToken().type)
                newsList.addAll(pageNews)
                // insert ad
                for (i in 0 until newsList.size) {
                    if (i % 5 == 0) {
                        if (newsList[i] is NewsData) {
                            if (standbyAdsList.isNotEmpty()) {
                                newsList.add(i, standbyAdsList.removeAt(0))
                            } else {
                                loadExpressAd()
                            }
                        }
                    }
                }
                // The whole list is redrawn, because inserted ads shift the positions of the rows
                // after them.
                homeAdapter.notifyDataSetChanged()
                // news cache
                pageNews.forEach {
                    Glide.with(activity)
                            .load(it.coverImgUrl)
                            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                            .preload(HBDisplayUtil.dp2Px(activity, 120f).toInt(), HBDisplayUtil.dp2Px(activity, 80f).toInt())
                }
                swipeRefreshLayout?.isRefreshing = false
                isLoadingMore = false
            }
        })
    }

    private fun loadExpressAd() {
        // Returns quietly when ads are disabled or the SDK cannot create the ad loader; no error
        // is logged in either case.
        if (!HBAdConfigManager.adEnable) {
            return
        }
        try {
            if (ttAdNative == null) {
                ttAdNative = TTAdSdk.getAdManager().createAdNative(HBApplication.context)
            }
        } catch (exception: Exception) {
            return
        }
        HBAnalytics.logEvent(activity, "ad", "news_home", "preload")
        // Three ads per request. The width is the screen width less 10 dp on each side, in dp: a
        // 1080 px screen at density 3 gives 1080 - 60 = 1020 px, which is 340 dp.
        val adNum = 3
        val adWidth: Float = HBDisplayUtil.screenWidth(activity) - 2 * HBDisplayUtil.dp2Px(activity, 10F)
        val expressWidth = HBDisplayUtil.px2Dp(activity, adWidth)
        val expressHeight = 0f
        val builder: AdSlot.Builder = AdSlot.Builder()
                .setCodeId("945455517")
                .setSupportDeepLink(true)
                .setAdCount(adNum)
                .setOrientation(TTAdConstant.VERTICAL)
                .setExpressViewAcceptedSize(expressWidth, expressHeight)
                .setUserID(HBDeviceUtil.deviceId)
                .setImageAcceptedSize(expressWidth.toInt(), 320)
        val adSlot: AdSlot = builder.build()
        ttAdNative?.loadNativeExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            override fun onError(code: Int, message: String) {
                HBAnalytics.logEvent(activity, "ad", "news_home", "error")
            }

            // Placement runs over the list as it is when the ads arrive, with the same
            // every-fifth-index rule as requestNews. With 20 news and 3 ads, indices 0, 5 and 10
            // get ads and index 15 triggers another load; any ads left after the loop go to
            // standbyAdsList for the next page.
            override fun onNativeExpressAdLoad(ttNativeExpressAds: MutableList<TTNativeExpressAd>?) {
                if (ttNativeExpressAds == null || ttNativeExpressAds.isEmpty()) {
                    return
                }
                val start = newsList.size
                val adList = mutableListOf<TTNativeExpressAd>()
                adList.addAll(ttNativeExpressAds)
                for (i in 0 until start) {
                    if (i % 5 == 0) {
                        if (newsList[i] is NewsData) {
                            if (adList.isNotEmpty()) {
                                newsList.add(i, adList.removeAt(0))
                            } else {
                                loadExpressAd()
                            }
                        }
                    }
                }
                standbyAdsList.addAll(adList)
                homeAdapter.notifyDataSetChanged()
                HBAnalytics.logEvent(activity, "ad", "news_home", "loaded")
            }

        })
    }

    /**
     * Row 0 is the header and rows 1 and on come from newsList. The adapter also owns the header's
     * animators, the bubble map and the breakthrough list.
     */
    inner class HomeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Exposes the enclosing fragment to code that holds only the adapter.
         */
        val fragment get() = this@HomeFragment
        /**
         * Assigned when the header holder is created and null before that, which is why each
         * header method reaches its views through safe calls.
         */
        var headerView: View? = null

        private var getCoinButtonScaleAnimator: ValueAnimator? = null
        /**
         * Filled again by every requestRandomCoins call with the current header's bubble views.
         */
        val randomCoinsBubbleMap = mutableMapOf<Int, TextView?>()  // <position, View>
        private val randomCoinBubbleAnimators = mutableListOf<ValueAnimator>()
        var hasShowNetworkErrorAlert = false

        /**
         * Shared with breakthroughAdapter, which is built on this same list, so changes to it show
         * in that adapter.
         */
        val breakthroughList = mutableListOf<BreakthroughInfo>()

        val breakthroughAdapter = BreakthroughAdapter(breakthroughList)

        /**
         * The extra one is the header, so an empty feed still shows a single header row.
         */
        override fun getItemCount(): Int {
            return newsList.size + 1
        }

        /**
         * Type 0 is the header, 1 is news and 2 is an ad; for example, position 3 reads
         * newsList[2].
         */
        override fun getItemViewType(position: Int): Int {
            when {
                position == 0 -> return 0
                newsList[position - 1] is NewsData -> return 1
                else -> return 2
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The header is filled once in initHomeHeaderView and then updated only through the
            // refresh methods, so binding leaves it alone.
            if (position == 0) {
                return
            }
            val data = newsList[position - 1]
            when (holder) {
                is HomeAdViewHolder -> {
                    if (data is TTNativeExpressAd) {
                        // The listeners are set again on every bind because holders are recycled.
                        // onRenderSuccess replaces whatever the container held with the ad's own view.
                        data.setExpressInteractionListener(AdInteractionListener(this, holder))
                        // Picking a dislike reason empties the container and takes the ad out of
                        // newsList, so a later bind doesn't render it again.
                        data.setDislikeCallback(activity, AdDislikeCallback(holder) {
                            newsList.remove(data)
                            data.destroy()
                            notifyDataSetChanged()
                        })
                        // render() is what leads to the listener's render and show callbacks.
                        data.render()
                    }
                }

                is HomeNewsViewHolder -> {
                    if (data is NewsData) {
                        // The text fields are copied as strings, straight from the server's list.
                        holder.watchCountTextView.text = data.views
                        holder.titleTextView.text = data.title
                        holder.dateTextView.text = data.time
                        holder.newTitle.text = data.src
                        Glide.with(activity)
                                .load(data.coverImgUrl)
                                .transform(GlideRoundTransform(HBDisplayUtil.dp2Px(activity, 6F).toInt()))
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .into(holder.descImageView)
                        // A new listener is set on each bind, replacing the one the recycled
                        // holder had for its previous item.
                        holder.itemView.setOnClickListener(NewsItemClickListener(this, data))
                    }
                }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                0 -> {
                    // headerView is reassigned each time a header holder is created, and
                    // initHomeHeaderView must run after it is set.
                    headerView = LayoutInflater.from(parent.context).inflate(R.layout.item_home_header, parent, false)
                    initHomeHeaderView()
                    return HomeHeaderViewHolder(headerView!!)
                }
                1 -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
                    return HomeNewsViewHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news_ad, parent, false)
                    return HomeAdViewHolder(view)
                }
            }
        }

        private fun initHomeHeaderView() {
            // Wires the header's click areas and starts both Lottie animations with hardware
            // rendering. It then fills steps, coins, bubbles and the breakthrough list, in that
            // order.
            headerView?.coinsInfoBg?.setOnClickListener {
                WithdrawClickListener(this).onClick(it)
                HBAnalytics.logEvent(activity, "top_money", "clicked", "home")
            }
            headerView?.walkerAnimationView?.let {
                it.setRenderMode(RenderMode.HARDWARE)
                it.playAnimation()
            }
            headerView?.homeTopBackgroundAnimationView?.let {
                it.setRenderMode(RenderMode.HARDWARE)
                it.playAnimation()
            }
            headerView?.doubleCoinsBg?.setOnClickListener {
                DoubleCoinsModeClickListener(this).onClick(it)
                HBAnalytics.logEvent(activity, "home_double_coins", "clicked")
            }
            headerView?.matchImageView?.setOnClickListener {
                MatchClickListener(this).onClick(it)
                HBAnalytics.logEvent(activity, "top_contest", "clicked")
            }
            refreshStepInfo()
            // refreshCoinsInfo finds its labels through the fragment's view, so it runs once the
            // header is attached.
            headerView?.post { refreshCoinsInfo() }
            // preload steps withdraw ad
            if (HBInterstitialAdManager.isAdPlacementEnable(Constants.adPlacementInterstitialStepWithdraw)) {
                HBInterstitialAdManager.preloadAd(activity, Constants.adPlacementInterstitialStepWithdraw)
            }
            // Touch is turned off on the chart. When ads are disabled, expandSportCardInfo flips
            // the chart once from whatever visibility the layout gave it.
            headerView?.sportChart?.isEnabled = false
            if (!HBAdConfigManager.adEnable) {
                expandSportCardInfo()
            }
            // Each tap flips the chart. The chart is redrawn only when it is being shown.
            headerView?.todayDataClickAreaView?.setOnClickListener {
                ExpandSportCardClickListener(this).onClick(it)
                HBAnalytics.logEvent(activity, "today_data", "clicked")
            }
            requestRandomCoins()
            refreshBreakthroughList()
        }

        fun expandSportCardInfo() {
            // Toggles between the expanded state (chart visible and redrawn, arrow at 180 degrees)
            // and the collapsed state (chart gone, arrow at 0).
            if (headerView?.sportChart?.visibility == View.GONE) {
                headerView?.sportChart?.visibility = View.VISIBLE
                headerView?.sportChart?.updateSportChart()
                headerView?.moreImageView?.rotation = 180f
                headerView?.moreTextView?.text = "收起"
            } else {
                headerView?.sportChart?.visibility = View.GONE
                headerView?.moreImageView?.rotation = 0f
                headerView?.moreTextView?.text = "更多"
            }
        }

        fun refreshCoinsInfo() {
            // Looks the labels up through the fragment's view rather than headerView, so nothing
            // changes while that view is null or the header row is not attached to it.
            this@HomeFragment.view?.findViewById<TextView>(R.id.coinsNumTextView)?.text = UserInfoManager.coins.toString()
            this@HomeFragment.view?.findViewById<TextView>(R.id.moneyTextView)?.text = "(≈${UserInfoManager.money}元)"
        }

        fun refreshStepInfo() {
            headerView?.todayStepCount?.text = WalkManager.todayStep.toString()
            // The withdraw button appears only when today's increment is above INC_STEP_COINS
            // (100). Otherwise a tap only asks the user to walk on.
            if (WalkManager.todayStepInc > INC_STEP_COINS) {
                // For example, an increment of 3050 steps at a rate of 10 gives floor(305.0),
                // which is 305. The span starts at 3, just after the three characters before the
                // number, and covers as many characters as the number has.
                val withdrawCoins = floor((WalkManager.todayStepInc / UserInfoManager.stepToCoinsRate)).toInt().toString()
                val buttonText = "领取 ${withdrawCoins} 金币"
                val spannableString = SpannableString(buttonText)
                val colorSpan = ForegroundColorSpan(Color.parseColor("#FFE234"))
                spannableString.setSpan(colorSpan, 3, 3 + withdrawCoins.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                headerView?.mainButton?.text = spannableString
                headerView?.mainButton?.setOnClickListener(StepInfoClickListener(this))
                startMainButtonAnimation()
            } else {
                headerView?.mainButton?.text = "继续运动"
                headerView?.mainButton?.setOnClickListener(RefreshStepInfoClickListener(this))
                cancelMainButtonAnimation()
            }
            headerView?.kilometreTextView?.text = String.format("%.1f", CommonUtils.getDistanceByStep(WalkManager.todayStep))
            // Hours and minutes come from two calls on the same step count and are joined with
            // prime marks.
            headerView?.hourTextView?.text = "${CommonUtils.getTimeByStep(WalkManager.todayStep).hour}’${CommonUtils.getTimeByStep(WalkManager.todayStep).min}’’"
            headerView?.calorieTextView?.text = String.format("%.1f", CommonUtils.getCalorieByStep(WalkManager.todayStep))
            // gradient
            // A vertical gradient over the kilometre text height, shared by all three value views.
            // The unit views get their own gradient from the unit text size.
            val shader = LinearGradient(0f, 0f, 0f, headerView?.kilometreTextView?.textSize ?: 0f, HBApplication.context.resources.getColor(R.color.colorPrimary), HBApplication.context.resources.getColor(R.color.colorAccent), Shader.TileMode.CLAMP)
            headerView?.kilometreTextView?.paint?.shader = shader
            headerView?.hourTextView?.paint?.shader = shader
            headerView?.calorieTextView?.paint?.shader = shader
            val unitShader = LinearGradient(0f, 0f, 0f, headerView?.kilometreUnit?.textSize ?: 0f, HBApplication.context.resources.getColor(R.color.colorPrimary), HBApplication.context.resources.getColor(R.color.colorAccent), Shader.TileMode.CLAMP)
            headerView?.kilometreUnit?.paint?.shader = unitShader
            headerView?.calorieUnit?.paint?.shader = unitShader
            // chart
            // The chart is redrawn only while it is visible.
            if (headerView?.sportChart?.visibility == View.VISIBLE) {
                headerView?.sportChart?.updateSportChart()
            }
        }

        fun refreshDoubleCoinsView() {

        }

        private fun cancelMainButtonAnimation() {
            getCoinButtonScaleAnimator?.cancel()
        }

        private fun startMainButtonAnimation() {
            // Any running scale animator is cancelled first, so repeated refreshes never leave two
            // animators running. The value goes 1 to 1.1 and back, 800 ms each way, so one pulse
            // lasts 1.6 s.
            getCoinButtonScaleAnimator?.cancel()
            getCoinButtonScaleAnimator = ValueAnimator.ofFloat(1f, 1.1f)
            getCoinButtonScaleAnimator?.repeatCount = ValueAnimator.INFINITE
            getCoinButtonScaleAnimator?.repeatMode = ValueAnimator.REVERSE
            getCoinButtonScaleAnimator?.duration = 800
            getCoinButtonScaleAnimator?.addUpdateListener(MainButtonScaleListener(this))
            getCoinButtonScaleAnimator?.start()
        }

        fun cancelRandomCoinBubbleAnimation() {
            randomCoinBubbleAnimators.forEach {
                it.cancel()
            }
        }

        fun startRandomCoinBubbleAnimation() {
            // Old animators are cancelled and dropped before new ones are built, one per bubble in
            // the map. Each runs from 1 px to 4 dp and back, with its own start delay below 800
            // ms.
            randomCoinBubbleAnimators.forEach {
                it.cancel()
            }
            randomCoinBubbleAnimators.clear()
            randomCoinsBubbleMap.values.forEach { bubble ->
                val animator = ValueAnimator.ofFloat(1f, HBDisplayUtil.dp2Px(activity, 4f))
                animator.repeatCount = ValueAnimator.INFINITE
                animator.repeatMode = ValueAnimator.REVERSE
                // random delay so the bubbles don't move in sync
                animator.startDelay = Random.nextLong(800)
                animator.duration = 800
                animator.addUpdateListener(BubbleTranslationListener(bubble))
                animator.start()
                randomCoinBubbleAnimators.add(animator)
            }
        }

        /**
         * Keys 0 to 3 are left-top, left-bottom, right-top and right-bottom. They match
         * RandomCoins.position.
         */
        fun requestRandomCoins() {
            // The map is filled from the current header each time, so a recreated header's bubbles
            // replace the old ones. Each bubble gets a gold gradient as tall as its own text, and
            // a click listener, before the server is asked for coin info.
            randomCoinsBubbleMap[0] = headerView?.coinLeftTop
            randomCoinsBubbleMap[1] = headerView?.coinLeftBottom
            randomCoinsBubbleMap[2] = headerView?.coinRightTop
            randomCoinsBubbleMap[3] = headerView?.coinRightBottom
            randomCoinsBubbleMap.forEach {
                it.value!!.let { coinsBubble ->
                    val textShader = LinearGradient(0f, 0f, 0f, coinsBubble.textSize,
                            activity.resources.getColor(R.color.text_color_gold1),
                            activity.resources.getColor(R.color.text_color_gold2), Shader.TileMode.CLAMP)
                    coinsBubble.paint.shader = textShader
                    coinsBubble.setOnClickListener(RandomCoinsClickListener(this, coinsBubble))
                }
            }
            TaskRequestHelper.getRandomCoinsInfo(RandomCoinsCallback(this))
        }

        fun requestBreakthroughList() {
            // Only sends the request; the list is filled by BreakthroughListCallback.
            TaskRequestHelper.getBreakthroughList(BreakthroughListCallback(this))
        }

        /**
         * Over the single-withdraw step limit, an alert appears first. Confirming it plays a reward
         * video that calls back here with checkLimit false, which goes straight to the request.
         */
        fun getStepCoins(checkLimit: Boolean = true) {
            // With, say, a limit of 5000, an increment of 6000 and a rate of 10, the alert is
            // built for 600 coins and no claim is sent yet. An increment at or below the limit
            // goes straight to the claim.
            val incStep = WalkManager.todayStepInc
            if (incStep > GetCoinsLimitHelper.getOnceStepsWithdrawLimit() && checkLimit) {
                val alert = GetCoinsLimitAlert(activity, GetCoinsLimitAlert.LimitType.STEPS_LIMIT, floor((incStep / UserInfoManager.stepToCoinsRate)).toInt())
                alert.setConfirmButtonClickedListener(StepCoinsVideoAction(this))
                activity.showDialog(alert)
                return
            }
            // MainActivity.getCoins shows the result; on success the step info is redrawn.
            activity.getCoins(TaskType.STEP_WITHDRAW_COINS, TaskId.STEP_WITHDRAW_COINS, false, null, null, incStep, null, false, StepCoinsRefreshAction(this))
            // Set as soon as the claim is sent, without waiting for its response.
            WalkManager.lastGetCoinsStep = WalkManager.todayStep
        }

        fun getRandomCoins(bubble: View, info: RandomCoins, checkLimit: Boolean = true) {
            // checkLimit false skips the limit prompt; it is passed after the reward video that
            // confirming the alert plays.
            if (GetCoinsLimitHelper.isLimitToGetRandomCoins(info.coins) && checkLimit) {
                // This alert is shown directly with show(), while the step alert goes through
                // activity.showDialog.
                val alert = GetCoinsLimitAlert(activity, GetCoinsLimitAlert.LimitType.RANDOM_COINS_LIMIT, info.coins)
                alert.setConfirmButtonClickedListener(RandomCoinsVideoAction(this, bubble, info))
                alert.show()
                return
            }
            // The sound plays before the claim is sent.
            MusicHelper.startCoinsGotMusic(activity)
            // The bubble fades out before the claim returns, so it is hidden even if the claim
            // later fails.
            AnimationUtil.fadeOutAnim(bubble)
            bubble.tag = null
            // The bubble's position goes with the claim, and TodayRandomCoinsRecorder receives the
            // result.
            activity.getCoins(TaskType.RANDOM_COINS, TaskId.RANDOM_COINS, false, info.position, null, null, null, false, TodayRandomCoinsRecorder)
            HBAnalytics.logEvent(activity, "random_coins", "clicked", "position_${info.position}")
        }

        inner class HomeHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        inner class HomeNewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Views are looked up once per holder and reused on every bind.
             */
            val watchCountTextView: TextView = itemView.findViewById(R.id.watchCountTextView)
            val descImageView: ImageView = itemView.findViewById(R.id.descImageView)
            val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
            val dateTextView: TextView = itemView.findViewById(R.id.dateTextView)
            val newTitle: TextView = itemView.findViewById(R.id.newTitle)
        }

        inner class HomeAdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The ad's rendered view is placed in this container by the ad listener.
             */
            val adContainer: FrameLayout = itemView.findViewById(R.id.adContainer)
        }

        fun refreshBreakthroughList() {
            // With ads enabled, the list is shown and fetched again on each call; otherwise the
            // whole section is hidden and no request is made.
            if (HBAdConfigManager.adEnable) {
                headerView?.breakthroughLayout?.visibility = View.VISIBLE
                // post() defers until the list is laid out, so its width is known when the
                // cells are sized.
                headerView?.breakthroughRecyclerView?.post(BreakthroughListRunnable(this))
                requestBreakthroughList()
            } else {
                headerView?.breakthroughLayout?.visibility = View.GONE
            }
        }

        fun release() {
            // Called from onDestroyView. It stops everything the adapter started: the breakthrough
            // ads, the bubble and button animators, both Lottie views and the breakthrough
            // adapter's animation.
            BreakthroughAdHelper.destroy()
            cancelRandomCoinBubbleAnimation()
            cancelMainButtonAnimation()
            headerView?.walkerAnimationView?.cancelAnimation()
            headerView?.homeTopBackgroundAnimationView?.cancelAnimation()
            breakthroughAdapter.cancelAnimation()
        }
    }


    /**
     * One random-coin bubble as the server describes it; coins is the amount checked against the
     * limit and position picks the bubble.
     */
    data class RandomCoins(
            val taskId: Int,
            val taskType: Int,
            val coins: Int,
            val position: Int,
            val status: Int,
            val doubleCoinsEnable: Int
    )

    @Keep
    data class NewsData (
            val title: String,
            val time: String,
            val src: String,
            val views: String,
            val coverImgUrl: String,
            val url: String
    )
}
