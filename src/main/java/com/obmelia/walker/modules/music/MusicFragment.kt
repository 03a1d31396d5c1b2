/*
 * Runs a song-guessing screen: it fetches the current round from the server, lists the answer
 * options, plays the round's remote audio through MusicHelper, and sends a tapped option back to
 * the server. A right or wrong answer opens a dialog whose buttons can start a rewarded video
 * through the hosting MainActivity. Each of these paths ends by calling refreshView again, so
 * progress is redrawn from the server response after every outcome. The fragment registers with
 * EventBus in onCreateView and unregisters in onDestroyView, reacting to user-info and coin events
 * between those calls. A count of answer taps is stored in HBMMKV and lasts across fragment
 * instances.
 */
package com.obmelia.walker.modules.music

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView
import com.obmelia.walker.Constants.INSTANCE as Constants
import com.obmelia.walker.MainActivity
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.common.CoinsChangedEvent
import com.obmelia.walker.common.SingleTopIntent
import com.obmelia.walker.common.UserInfoChangedEvent
import com.obmelia.walker.modules.earn.TaskId
import com.obmelia.walker.modules.earn.TaskType
import com.obmelia.walker.modules.withdraw.WithdrawActivity
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.MusicRequestHelper
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.gyf.immersionbar.ImmersionBar
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBAdParams
import com.prinotec.cnadunion.adtype.express.HBExpressAd
import com.prinotec.cnadunion.adtype.express.HBExpressAdListener
import com.prinotec.cnadunion.adtype.express.HBExpressAdManager
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.mmkv.HBMMKV
import com.prinotec.cnframework.utils.HBDisplayUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class MusicFragment : Fragment() {

    /**
     * Holds the looping pulse on the red-package image, or null when no pulse runs;
     * startMusicRedPackageAnim sets it and stopMusicRedPackageAnim clears it.
     */
    var musicRedPackageAnimator: ValueAnimator? = null

    companion object {
        const val TAG = "MusicFragment"

        /**
         * Key shared by the getter and setter of musicSelectedCount, so both read and write the
         * same stored entry.
         */
        const val MMKV_MUSIC_SELECTED_COUNT = "MMKV_MUSIC_SELECTED_COUNT"
    }

    /**
     * Has no backing field: each read and write goes straight to HBMMKV, so the value outlives the
     * fragment and starts at 0 when nothing is stored. An increment is a get followed by a put.
     */
    var musicSelectedCount: Int
        get() {
            return HBMMKV.getInt(MMKV_MUSIC_SELECTED_COUNT, 0)
        }
        set(value) {
            HBMMKV.putInt(MMKV_MUSIC_SELECTED_COUNT, value)
        }

    /**
     * Options of the current round, filled by refreshView from answerList and read by
     * MusicAnswerAdapter; after changing it the adapter must be told through notifyDataSetChanged.
     */
    val musicDataList = mutableListOf<MusicData>()
    /**
     * Server id of the current round, taken from the "music" object in refreshView and sent back
     * by commitMusicAnswer and resetErrorMusic; it stays 0 until a response with an answerList
     * arrives.
     */
    var musicId = 0
    /**
     * Assigned in onAttach; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity
    /**
     * The ad now on screen, kept so it can be released when a new ad replaces it or when the view
     * is destroyed.
     */
    var expressAd: HBExpressAd? = null

    private fun loadExpressAd() {
        // Width in dp is the screen width less 24dp on each side; a 1080px screen at density 3
        // gives 1080 - 144 = 936px, which px2Dp turns into 312dp.
        val width = HBDisplayUtil.px2Dp(activity, HBDisplayUtil.screenWidth(activity) - 2 * HBDisplayUtil.dp2Px(activity, 24f))
        HBAnalytics.logEvent(activity, "ad", "music_express", "load")
        HBExpressAdManager.loadAd(
            activity,
            "music_express",
            object : HBAdLoadListener<HBExpressAd> {
                override fun onSucceed(ad: HBExpressAd) {
                    // Stop if the view is gone or has no ad slot, so the ad is never shown into a
                    // null container; the unshown ad is released.
                    if (view?.findViewById<FrameLayout>(R.id.adContainer) == null) {
                        ad.release()
                        return
                    }
                    // The outer container is shown only once an ad has arrived; onAdFailed hides
                    // it again.
                    requireView().findViewById<FrameLayout>(R.id.container)?.isVisible = true
                    // Old ad views are removed and the previous ad released before the new one is
                    // stored, so repeated loads from refreshView do not stack ads in the slot.
                    requireView().findViewById<FrameLayout>(R.id.adContainer)?.removeAllViews()
                    expressAd?.release()
                    expressAd = ad
                    expressAd?.let {
                        it.show(requireView().findViewById(R.id.adContainer), object : HBExpressAdListener {
                            override fun onAdClicked() {
                                // Each ad event is logged twice, once under a category built from
                                // the ad's vendor type name and once under the plain "ad"
                                // category.
                                HBAnalytics.logEvent(activity, "ad_${ad.getAdInfo().getAdVendorTypeName()}", "music_express", "clicked")
                                HBAnalytics.logEvent(activity, "ad", "music_express", "clicked")
                            }

                            override fun onAdFailed(message: String) {
                                // Uses view?. rather than requireView, so a failure reported after
                                // the view is gone does nothing instead of throwing.
                                view?.findViewById<FrameLayout>(R.id.container)?.isVisible = false
                                HBAnalytics.logEvent(activity, "ad_${ad.getAdInfo().getAdVendorTypeName()}", "music_express", "failed")
                                HBAnalytics.logEvent(activity, "ad", "music_express", "failed")
                            }

                            override fun onAdViewed() {
                                HBAnalytics.logEvent(activity, "ad_${ad.getAdInfo().getAdVendorTypeName()}", "music_express", "viewed")
                                HBAnalytics.logEvent(activity, "ad", "music_express", "viewed")
                            }
                        }, activity)
                    }
                }

                // Only logs; the container keeps whatever visibility it had.
                override fun onFailed(message: String) {
                    HBAnalytics.logEvent(activity, "ad", "music_express", "ad_failed")
                }
            },
            HBAdParams(width, 0f)
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException under any other host; the fragment depends on MainActivity for
        // dialogs, rewarded videos and coin grants.
        activity = context as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Paired with the unregister in onDestroyView so each view lifetime registers once;
        // EventBus throws if the same subscriber registers twice while already registered.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_music, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        // Playback, the ad and the pulse are all ended with the view; the pulse's update listener
        // calls requireView, which throws once the view is gone.
        MusicHelper.releaseRemoteMusic()
        expressAd?.release()
        stopMusicRedPackageAnim()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoChangedEvent) {
        // Reloads the whole round from the server, not just the coin labels.
        refreshView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CoinsChangedEvent) {
        // Redraws only the coin and money labels from cached values in UserInfoManager, with no
        // network call.
        requireView().findViewById<TextView>(R.id.coinsNumTextView)?.text = UserInfoManager.getCoins().toString()
        requireView().findViewById<TextView>(R.id.moneyTextView)?.text = "(≈${UserInfoManager.getMoney()}元)"
    }

    override fun onPause() {
        super.onPause()
        // Animation and playback are paused here and started again in onResume, so audio stops
        // while the screen is hidden.
        requireView().findViewById<LottieAnimationView>(R.id.musicPlayAnimationView).pauseAnimation()
        MusicHelper.pauseRemoteMusic()
    }

    override fun onResume() {
        super.onResume()
        ImmersionBar.with(this).statusBarDarkFont(false).init()
        HBAnalytics.logEvent(activity, "music_fragment", "viewed")
        requireView().findViewById<LottieAnimationView>(R.id.musicPlayAnimationView).playAnimation()
        // Playback resumes only when MainActivity reports no dialog on screen, so the round's
        // music does not start under an answer dialog.
        if (!activity.isDialogShowing()) {
            MusicHelper.startRemoteMusic()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.answerRecyclerView).layoutManager = LinearLayoutManager(activity)
        // The adapter is a fragment field created once, so the same instance is attached to each
        // new view.
        requireView().findViewById<RecyclerView>(R.id.answerRecyclerView).adapter = adapter

        if (HBExpressAdManager.isAdPlacementEnable("music_express")) {
            loadExpressAd()
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.let {
            it.setColorSchemeResources(R.color.colorPrimary)
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setOnRefreshListener {
            // The spinner is cleared at once; the reload itself comes from posting
            // UserInfoChangedEvent, which reaches onEvent here and any other subscriber.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            EventBus.getDefault().post(UserInfoChangedEvent())
        }

        requireView().findViewById<View>(R.id.coinsInfoBg)?.setOnClickListener {
            startActivity(SingleTopIntent(activity, WithdrawActivity::class.java))
        }

        requireView().findViewById<TextView>(R.id.coinsNumTextView)?.text = UserInfoManager.getCoins().toString()
        // Initial labels come from cached user info, formatted the same way as in
        // onEvent(CoinsChangedEvent).
        requireView().findViewById<TextView>(R.id.moneyTextView)?.text = "(≈${UserInfoManager.getMoney()}元)"
        refreshView()
    }

    /**
     * Requests the current round and redraws progress, hint, red-package state and answer list
     * from the reply. Every lookup in the callback uses requireView, so the view must still exist
     * when the reply arrives.
     */
    fun refreshView() {
        MusicRequestHelper.getCurrentMusicInfo(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                var data: JSONObject = resultData.data as JSONObject
                // optInt gives 0 for a missing key, so absent fields show as 0.
                val successNum = data.optInt("successNum")
                requireView().findViewById<TextView>(R.id.musicRightNumTextView).text = successNum.toString()
                val pointNum = data.optInt("pointNum")
                requireView().findViewById<TextView>(R.id.musicIndexTextView).text = "第${pointNum}首"
                val target = data.optInt("target")
                // Progress is capped at the target: successNum 7 with target 5 shows "5/5" and a
                // full bar.
                var newProgress = successNum
                if (newProgress > target) {
                    newProgress = target
                }
                val progress = "${newProgress}/${target}"
                val progressText = SpannableString(progress)
                val foregroundColorSpan = ForegroundColorSpan(activity.resources.getColor(R.color.music_page_color2))
                // Only the numerator is coloured: for "3/10" the span covers index 0 until 1, the
                // "3".
                progressText.setSpan(foregroundColorSpan, 0, newProgress.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                requireView().findViewById<TextView>(R.id.progressTextView).text = progressText
                // For 3/10 the bar gets 30. When target is 0 the cap keeps newProgress at most 0,
                // so 0f/0 is NaN and toInt gives 0.
                requireView().findViewById<ProgressBar>(R.id.musicPlayProgressBar).progress = ((newProgress.toFloat() / target) * 100).toInt()

                val targetOffset = data.optInt("targetOffset")

                // Locked while the server still asks for more right answers and the target is not
                // reached; with targetOffset 2 and progress 3/5 this branch runs, while
                // targetOffset 0 or progress 5/5 takes the claim branch.
                if (targetOffset != 0 && newProgress < target) {
                    val text = "继续猜对${targetOffset}首歌曲，领取红包哦~"
                    val hintText = SpannableString(text)
                    val colorSpan = ForegroundColorSpan(activity.resources.getColor(R.color.colorAccent))
                    // The span starts after the four-character prefix of the hint and covers the
                    // digits of targetOffset; for 12 it spans indices 4 until 6.
                    hintText.setSpan(colorSpan, 4, 4 + targetOffset.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    requireView().findViewById<TextView>(R.id.musicPlayTextView).text = hintText

                    // Each refresh replaces the click listener, so a tap always acts on the latest
                    // state.
                    requireView().findViewById<ImageView>(R.id.musicRedPackage).setOnClickListener {
                        Toast.makeText(activity, "还需要猜对${targetOffset}首歌，才能领取红包哦~", Toast.LENGTH_SHORT).show()
                    }
                    stopMusicRedPackageAnim()
                } else {
                    requireView().findViewById<TextView>(R.id.musicPlayTextView).text = "恭喜您~可以领取红包啦~"
                    requireView().findViewById<ImageView>(R.id.musicRedPackage).setOnClickListener {
                        // In the claim state a tap starts a rewarded video through MainActivity;
                        // the first lambda is empty and the second one requests the reward.
                        activity.loadRewardVideoAd(
                            {

                            },
                            TaskId.MUSIC,
                            Constants.adPlacementRewardVideoMusic,
                            {
                                // This is the only getCoins call here that passes isMusicRedPackage = true.
                                // After the reward is granted, the page reloads to show the next
                                // target.
                                activity.getCoins(TaskType.MUSIC, TaskId.MUSIC, true, isMusicRedPackage = true) {
                                    refreshView()
                                }
                            }
                        )
                    }
                    // The pulse runs only in the claim state; the locked branch stops it.
                    startMusicRedPackageAnim()
                }

                // Without a "music" object the method ends here, with progress and hint already
                // redrawn.
                data = data.optJSONObject("music") ?: return
                if (data != null) {
                    val answerList = data.optJSONArray("answerList")
                    if (answerList != null) {
                        // The list is replaced as a whole; a reply without answerList keeps the
                        // old options, audio and musicId.
                        musicDataList.clear()
                        repeat(answerList.length()) {
                            musicDataList.add(MusicData(answerList.optString(it)))
                        }
                        adapter.notifyDataSetChanged()
                        val musicUrl = data.optString("musicUrl")
                        // The new audio source is loaded in any case but started only when the
                        // fragment is resumed, so a reply that arrives while paused stays silent
                        // until onResume.
                        MusicHelper.updateRemoteMusic(activity, musicUrl)
                        if (isResumed) {
                            MusicHelper.startRemoteMusic()
                        }

                        musicId = data.optInt("id")
                    }
                }
            }
        })

        if (HBExpressAdManager.isAdPlacementEnable("music_express")) {
            loadExpressAd()
        }
    }

    fun startCoinsTextViewAnim() {
        // Scales the coin label 1 to 1.4 and back over 600ms, once; each call builds a fresh
        // animator that is not stored.
        val coinsAnimator = ValueAnimator.ofFloat(1f, 1.4f, 1f)
        coinsAnimator.duration = 600
        coinsAnimator.addUpdateListener {
            requireView().findViewById<TextView>(R.id.coinsNumTextView)?.scaleX = it.animatedValue as Float
            requireView().findViewById<TextView>(R.id.coinsNumTextView)?.scaleY = it.animatedValue as Float
        }
        coinsAnimator.start()
    }

    fun startMusicRedPackageAnim() {
        // The image pulses between 1 and 1.1 scale, reversing each 600ms, until
        // stopMusicRedPackageAnim is called. A pulse already running is cancelled first.
        musicRedPackageAnimator?.cancel()
        // A fresh animator is built on each call, so the update listener added below is never
        // attached twice.
        musicRedPackageAnimator = ValueAnimator.ofFloat(1f, 1.1f)
        musicRedPackageAnimator?.duration = 600
        musicRedPackageAnimator?.repeatCount = ValueAnimator.INFINITE
        musicRedPackageAnimator?.repeatMode = ValueAnimator.REVERSE
        musicRedPackageAnimator?.addUpdateListener {
            requireView().findViewById<ImageView>(R.id.musicRedPackage)?.scaleX = it.animatedValue as Float
            requireView().findViewById<ImageView>(R.id.musicRedPackage)?.scaleY = it.animatedValue as Float
        }
        musicRedPackageAnimator?.start()
    }

    fun stopMusicRedPackageAnim() {
        // Cancelling stops the repeat but leaves the image at whatever scale the last frame set.
        musicRedPackageAnimator?.cancel()
        musicRedPackageAnimator = null
    }

    /**
     * One answer option; its name is both shown on the button and sent to the server as the
     * answer.
     */
    data class MusicData(val name: String)

    /**
     * Created with the fragment and kept across view recreation; its items come from
     * musicDataList.
     */
    val adapter = MusicAnswerAdapter()

    /**
     * An inner class, so it reads musicDataList, musicId and activity of the fragment directly.
     */
    inner class MusicAnswerAdapter : RecyclerView.Adapter<MusicAnswerAdapter.ViewHolder>() {
        override fun getItemCount(): Int = musicDataList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_music_answer, parent, false)
        )

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.musicNameTextView.text = musicDataList[position].name
            // The background is reset on each bind because holders are recycled; a selected
            // background would otherwise carry over to another option.
            holder.musicNameTextView.setBackgroundResource(R.drawable.bg_music_unselected_button)
            holder.musicNameTextView.setOnClickListener {
                holder.musicNameTextView.setBackgroundResource(R.drawable.bg_music_selected_button)
                // Sends the round id, the option name and the music task id and type; the reply
                // decides which dialog opens.
                MusicRequestHelper.commitMusicAnswer(musicId, musicDataList[position].name, TaskId.MUSIC.value, TaskType.MUSIC.value, object : BaseCallback() {
                    override fun onResponseSucceed(resultData: ResultData) {
                        val data = resultData.data as JSONObject
                        val nextMusicUrl = data.optString("nextMusicUrl")
                        // Audio for the next round is loaded before the result is checked, on both
                        // outcomes.
                        MusicHelper.updateRemoteMusic(activity, nextMusicUrl)

                        val isRight = data.optInt("isRight")
                        // Only 1 counts as right; any other value, including a missing key read as
                        // 0, takes the wrong-answer path.
                        if (isRight == 1) {
                            MusicHelper.pauseRemoteMusic()
                            MusicHelper.startSelectRightMusic(activity)

                            val coins = data.optInt("coins")
                            // Coins are added to the local total before the dialog, so the label
                            // is already current when the close button animates it.
                            UserInfoManager.setCoins(UserInfoManager.getCoins() + coins)
                            val coinsMultiple = data.optString("coinsMultiple")
                            MusicSelectedRightAlert(activity, coins, coinsMultiple).apply {
                                // Closing plays the coin sound and animations, then reloads the
                                // round.
                                setCloseButtonClickedListener {
                                    MusicHelper.startCoinsGotMusic(activity)
                                    requireView().findViewById<LottieAnimationView>(R.id.coinsGotAnimationView).playAnimation()
                                    startCoinsTextViewAnim()
                                    refreshView()
                                }
                                setWatchVideoButtonClickedListener {
                                    // Watching the video asks MainActivity for an extra music coin
                                    // grant, without the red-package flag, and then plays the same
                                    // effects as closing.
                                    activity.loadRewardVideoAd(
                                        {

                                        },
                                        TaskId.MUSIC,
                                        Constants.adPlacementRewardVideoMusic,
                                        {
                                            activity.getCoins(TaskType.MUSIC, TaskId.MUSIC, true) {
                                                MusicHelper.startCoinsGotMusic(activity)
                                                requireView().findViewById<LottieAnimationView>(R.id.coinsGotAnimationView).playAnimation()
                                                startCoinsTextViewAnim()
                                                refreshView()
                                            }
                                        }
                                    )
                                }
                                // The dialog is shown through MainActivity, which is how onResume
                                // can tell a dialog is up and hold the music back.
                                setOwnerActivity(activity)
                            }.let { activity.showDialog(it) }
                        } else {
                            MusicHelper.pauseRemoteMusic()
                            MusicHelper.startSelectErrorMusic(activity)
                            // The wrong-answer dialog either just reloads or, after a rewarded
                            // video, asks the server to reset the failed round.
                            MusicSelectedErrorAlert(activity).apply {
                                closeButtonClickedListener = {
                                    refreshView()
                                }
                                watchVideoButtonClickedListener = {
                                    activity.loadRewardVideoAd(
                                        {

                                        },
                                        TaskId.MUSIC,
                                        Constants.adPlacementRewardVideoMusic,
                                        {
                                            MusicRequestHelper.resetErrorMusic(musicId, object : BaseCallback() {
                                                override fun onResponseSucceed(resultData: ResultData) {
                                                    // The toast appears only when the reset reply
                                                    // carries the success code; the reload below runs on
                                                    // every reply.
                                                    if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE) {
                                                        Toast.makeText(activity, "复活成功，继续猜歌吧~", Toast.LENGTH_LONG).show()
                                                    }

                                                    refreshView()
                                                }
                                            })
                                        }
                                    )
                                }
                                setOwnerActivity(activity)
                            }.let { activity.showDialog(it) }
                        }
                    }
                })

                // every fifth answer asks for a rewarded video
                if (musicSelectedCount != 0 && musicSelectedCount % 5 == 0) {
                    // The check reads the stored count before this tap adds to it: with 5 stored,
                    // this tap starts the video and then stores 6. The prompt runs straight after
                    // the answer request is sent, without waiting for its reply.
                    Toast.makeText(activity, "看视频继续猜歌~", Toast.LENGTH_LONG).show()
                    activity.loadRewardVideoAd(
                        {

                        },
                        TaskId.MUSIC,
                        Constants.adPlacementRewardVideoMusic,
                        {
                            Toast.makeText(activity, "看视频辛苦啦，继续猜歌吧~", Toast.LENGTH_LONG).show()
                        }
                    )
                }
                // Counts every tap, right or wrong, and whether or not the request succeeds.
                musicSelectedCount++
            }
        }

        /**
         * Holds the single label of an option row; it is found once when the holder is created.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val musicNameTextView: TextView = itemView.findViewById(R.id.musicNameTextView)
        }
    }
}
