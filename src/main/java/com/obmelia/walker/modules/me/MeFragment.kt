/*
 * Shows the user's profile screen: a header with avatar, name and invite code, coin and money
 * totals, a menu list, and a bottom ad slot. onViewCreated wires a MeAdapter to the meDataList it
 * shares, fills the totals and calls refreshView, which rebuilds the list and the header from
 * UserInfoManager depending on login state. EventBus events drive later updates:
 * UserInfoChangedEvent rebuilds through refreshView, CoinsChangedEvent rewrites the totals with a
 * gradient, and AdEnableEvent reloads the ad. Registration runs from onCreateView to
 * onDestroyView, where the held ad is also released.
 */
package com.obmelia.walker.modules.me

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.text.TextPaint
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obmelia.walker.MainActivity
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.common.AdEnableEvent
import com.obmelia.walker.common.CoinsChangedEvent
import com.obmelia.walker.common.OnItemClickListener
import com.obmelia.walker.common.SingleTopIntent
import com.obmelia.walker.common.UserInfoChangedEvent
import com.obmelia.walker.modules.home.alert.DoubleCoinsModeAlert
import com.obmelia.walker.modules.login.LoginPathChooseActivity
import com.obmelia.walker.modules.withdraw.WithdrawActivity
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.obmelia.walker.request.UserRequestHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.gyf.immersionbar.ImmersionBar
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBAdParams
import com.prinotec.cnadunion.adtype.express.HBExpressAd
import com.prinotec.cnadunion.adtype.express.HBExpressAdListener
import com.prinotec.cnadunion.adtype.express.HBExpressAdManager
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.utils.HBDisplayUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MeFragment: Fragment() {
    companion object {
        val TAG = "MeFragment"
    }

    /**
     * Host activity cached in onAttach. It serves as the Context for intents, toasts, Glide and
     * analytics, and gives access to MainActivity-only methods such as showDialog, updateGameAd
     * and updateDisturbInterstitialAdsConfig.
     */
    private lateinit var activity: MainActivity
    /**
     * Holds the ad currently on screen, or null before the first successful load. A newer load
     * releases the previous ad before replacing it, and onDestroyView releases whatever is held.
     */
    private var expressAd: HBExpressAd? = null
    /**
     * The same list instance is handed to MeAdapter, so refreshView mutates it in place and must
     * call notifyDataSetChanged afterwards for the RecyclerView to match.
     */
    private  val meDataList = mutableListOf<MeData>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if this fragment is attached to any host other than
        // MainActivity.
        activity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered here and unregistered in onDestroyView, so the @Subscribe handlers below are
        // delivered only between those two points. Registering a second time without unregistering
        // makes EventBus throw.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        expressAd?.release()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = MeAdapter(meDataList)
        adapter.setOnItemClickListener ( object : OnItemClickListener {
            override fun onClick(view: View, position: Int) {
                // The handler dispatches on the item's type rather than its position. The SETTING
                // row exists only when logged in, which shifts every later position by one:
                // FEED_BACK is position 1 when logged in and 0 when logged out.
                when(meDataList[position].type) {
                    MeDataType.SETTING -> {
                        startActivity(SingleTopIntent(activity, PersonalInfoActivity::class.java))
                    }
                    MeDataType.FEED_BACK -> {
                        startActivity(SingleTopIntent(activity, FeedbackActivity::class.java))
                    }
                    MeDataType.CUSTOMER_SERVICE -> {
                        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Copies the same number that this row shows as its desc onto the
                        // clipboard, then confirms the copy with a long toast.
                        val clip = ClipData.newPlainText("QQ", "1000000002")
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(activity, "QQ号复制成功", Toast.LENGTH_LONG).show()
                    }
                    MeDataType.DOUBLE_COINS_MODE -> {
                        // checked mirrors doubleCoinsModeEnable == 1 as of the last refreshView.
                        // When the mode is on, turning it off goes through a confirmation alert
                        // whose confirm lambda sends 0. When it is off, 1 is sent straight away
                        // with no dialog.
                        if (meDataList[position].checked) {
                            val alert = DoubleCoinsModeAlert(activity, true, null, {
                                UserRequestHelper.switchDoubleCoinsMode(0, object: BaseCallback() {
                                    override fun onResponseSucceed(resultData: ResultData) {
                                        // Only the server's success code changes anything: the
                                        // host's interstitial config is refreshed and user info is
                                        // reloaded. Any other code is ignored.
                                        if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE) {
                                            activity.updateDisturbInterstitialAdsConfig()
                                            UserInfoManager.updateUserInfo()
                                        }
                                    }
                                })
                            })
                            activity.showDialog(alert)
                        } else {
                            UserRequestHelper.switchDoubleCoinsMode(1, object: BaseCallback() {
                                override fun onResponseSucceed(resultData: ResultData) {
                                    if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE) {
                                        activity.updateDisturbInterstitialAdsConfig()
                                        UserInfoManager.updateUserInfo()
                                    }
                                }
                            })
                        }
                    }
                    MeDataType.WITHDRAW -> {
                        startActivity(SingleTopIntent(activity, WithdrawActivity::class.java))
                    }
                }
            }
        })
        // The layout manager and adapter are attached before refreshView runs, because its
        // notifyDataSetChanged reaches the list through this adapter.
        requireView().findViewById<RecyclerView>(R.id.meRecyclerView)?.layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.meRecyclerView)?.adapter = adapter

        // The initial totals are plain text; the gradient shader is applied only by the
        // CoinsChangedEvent handler.
        requireView().findViewById<TextView>(R.id.coinsTextView)?.text = "${UserInfoManager.coins}"
        requireView().findViewById<TextView>(R.id.moneyTextView)?.text = UserInfoManager.money
        // The coins area is a shortcut to the same WithdrawActivity that the WITHDRAW row opens.
        requireView().findViewById<View>(R.id.coinsInfoBg)?.setOnClickListener ( object : View.OnClickListener {
            override fun onClick(view: View?) {
                startActivity(SingleTopIntent(activity, WithdrawActivity::class.java))
            }
        })

        refreshView()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setColorSchemeResources(R.color.colorPrimary)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setOnRefreshListener ( object  : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The spinner is stopped at once rather than after a reload. The refresh itself is
                // the posted UserInfoChangedEvent, which this fragment also receives and which
                // rebuilds the view.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                EventBus.getDefault().post(UserInfoChangedEvent())
            }
        })

        // The initial load honours the me_bottom placement switch. The AdEnableEvent handler calls
        // loadExpressAd without this check.
        if (HBExpressAdManager.isAdPlacementEnable("me_bottom")) {
            loadExpressAd()
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the light status bar text is applied again each time this
        // fragment returns to the foreground.
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .init()

        HBAnalytics.logEvent(activity, "me_fragment", "viewed")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoChangedEvent) {
        // Rebuilds the list and the header, then asks the host to update its game ad. Both steps
        // run on the main thread because they touch views.
        refreshView()
        activity.updateGameAd()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CoinsChangedEvent) {
        requireView().findViewById<TextView>(R.id.coinsTextView)?.text = "${UserInfoManager.coins}"
        requireView().findViewById<TextView>(R.id.moneyTextView)?.text = UserInfoManager.money

        // Vertical gradient fill for the coin and money amounts
        val shader = LinearGradient(0f, 0f, 0f, (requireView().findViewById<TextView>(R.id.coinsTextView)?.textSize ?: 0f), HBApplication.context.resources.getColor(R.color.colorPrimary), HBApplication.context.resources.getColor(R.color.colorAccent), Shader.TileMode.CLAMP)
        // One shader is shared by both TextViews, and its height comes from the coins text size.
        // With a 48px text size, the colour runs from colorPrimary at y=0 to colorAccent at y=48,
        // and CLAMP holds the end colour below that. A missing coinsTextView gives a zero-height
        // gradient.
        requireView().findViewById<TextView>(R.id.coinsTextView)?.paint?.setShader(shader)
        requireView().findViewById<TextView>(R.id.moneyTextView)?.paint?.setShader(shader)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AdEnableEvent) {
        loadExpressAd()
    }

    private fun loadExpressAd() {
        // The ad width in dp is the screen width minus a 24dp margin on each side. On a 1080px
        // screen at density 3 this gives 1080 - 2 * 72 = 936px, which is 312dp.
        val adWidth = HBDisplayUtil.px2Dp(activity, HBDisplayUtil.screenWidth(activity) - 2 * HBDisplayUtil.dp2Px(activity, 24f))
        HBAnalytics.logEvent(activity, "ad", "me_bottom", "load")
        // The result arrives in the listener below; HBAdParams carries the computed width and a
        // height argument of 0.
        HBExpressAdManager.loadAd(activity, "me_bottom", object : HBAdLoadListener<HBExpressAd> {
            override fun onSucceed(ad: HBExpressAd) {
                // The load finishes asynchronously; once the view is gone, or without an ad
                // container, there is nowhere to show the ad, so it is released unshown.
                if (view?.findViewById<FrameLayout>(R.id.adContainer) == null) {
                    ad.release()
                    return
                }
                // The outer container becomes visible only once an ad has arrived, and onAdFailed
                // hides it again.
                requireView().findViewById<FrameLayout>(R.id.container)?.visibility = View.VISIBLE
                // Clearing first makes a second load, such as one from AdEnableEvent, replace the
                // shown ad instead of stacking another under it; the replaced ad is released.
                requireView().findViewById<FrameLayout>(R.id.adContainer)?.removeAllViews()
                expressAd?.release()
                expressAd = ad
                expressAd?.show(requireView().findViewById<FrameLayout>(R.id.adContainer), object : HBExpressAdListener {
                    override fun onAdClicked() {
                        // Each ad event is logged twice: once under a per-vendor category built
                        // from adVendorTypeName, and once under the shared ad category.
                        HBAnalytics.logEvent(activity, "ad_${ad.adInfo.adVendorTypeName}", "me_bottom", "clicked")
                        HBAnalytics.logEvent(activity, "ad", "me_bottom", "clicked")
                    }

                    override fun onAdFailed(message: String) {
                        // Using view? makes this step do nothing if the fragment no longer has a
                        // view when the failure arrives.
                        view?.findViewById<FrameLayout>(R.id.container)?.visibility = View.GONE
                        HBAnalytics.logEvent(activity, "ad_${ad.adInfo.adVendorTypeName}", "me_bottom", "failed")
                        HBAnalytics.logEvent(activity, "ad", "me_bottom", "failed")
                    }

                    override fun onAdViewed() {
                        HBAnalytics.logEvent(activity, "ad_${ad.adInfo.adVendorTypeName}", "me_bottom", "viewed")
                        HBAnalytics.logEvent(activity, "ad", "me_bottom", "viewed")
                    }
                }, activity)
            }

            override fun onFailed(message: String) {
                // A load failure only logs an event; the container keeps whatever visibility it
                // already had.
                HBAnalytics.logEvent(activity, "ad", "me_bottom", "ad_failed")
            }

        }, HBAdParams(adWidth, 0f))
    }

    private fun refreshView() {
        // The listener is set again on each refresh, but it reads isLogin at click time. Logged-in
        // users go to their profile and everyone else goes to login.
        requireView().findViewById<View>(R.id.topBg)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if(UserInfoManager.isLogin) {
                    startActivity(SingleTopIntent(activity, PersonalInfoActivity::class.java))
                } else {
                    startActivity(SingleTopIntent(activity, LoginPathChooseActivity::class.java))
                }
            }
        })
        // The list is rebuilt from scratch on each call. It has four rows when logged out and five
        // when logged in, with SETTING first; DOUBLE_COINS_MODE is always last.
        meDataList.clear()
        if (UserInfoManager.isLogin) {
            meDataList.add(MeData(type = MeDataType.SETTING, imageResource = R.drawable.ic_setting, title = "个人设置", desc = null))
        }
        meDataList.add(MeData(type = MeDataType.FEED_BACK, imageResource = R.drawable.ic_feedback, title = "用户建议", desc = null))
        meDataList.add(
            MeData(
                type = MeDataType.CUSTOMER_SERVICE,
                imageResource = R.drawable.ic_customer_service,
                title = "联系方式QQ",
                desc = "1000000002"
            )
        )
        meDataList.add(MeData(type = MeDataType.WITHDRAW, imageResource = R.drawable.ic_withdraw, title = "兑换奖励", desc = null))
        // A null userInfo, or any value other than 1, shows the switch off.
        meDataList.add(MeData(type = MeDataType.DOUBLE_COINS_MODE, imageResource = R.drawable.ic_task_double, title = "金币翻倍模式", showSwitchCheck = true, checked = UserInfoManager.userInfo?.doubleCoinsModeEnable == 1))
        requireView().findViewById<RecyclerView>(R.id.meRecyclerView)?.adapter?.notifyDataSetChanged()
        if (UserInfoManager.isLogin) {
            // The avatar's corners are rounded by 29dp, converted to pixels for Glide. A failed
            // load falls back to the default logo, and DiskCacheStrategy.ALL caches both the
            // source and the transformed image.
            val requestOptions = RequestOptions.bitmapTransform(RoundedCorners(HBDisplayUtil.dp2Px(activity, 29f).toInt()))
            Glide.with(activity)
                .load(UserInfoManager.userInfo?.avatar)
                .apply(requestOptions)
                .error(R.drawable.ic_user_logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(requireView().findViewById<ImageView>(R.id.userLogo))
            requireView().findViewById<TextView>(R.id.inviteCodeTextView)?.text = "邀请好友码：${UserInfoManager.userInfo?.invitationCode}"
            requireView().findViewById<TextView>(R.id.userNameTextView)?.text = UserInfoManager.userInfo?.nickName
        } else {
            // When logged out, the header resets to the default logo and fixed texts, overwriting
            // whatever an earlier logged-in refresh set.
            requireView().findViewById<ImageView>(R.id.userLogo)?.setImageResource(R.drawable.ic_user_logo)
            requireView().findViewById<TextView>(R.id.inviteCodeTextView)?.text = "运动多一点，健康多一点"
            requireView().findViewById<TextView>(R.id.userNameTextView)?.text = "去登录"
        }
    }
}
