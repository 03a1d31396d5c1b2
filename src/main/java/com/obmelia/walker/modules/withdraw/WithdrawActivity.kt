/*
 * Shows the user's coins and money, a three-column grid of cash-out tiers and a rotating notice
 * line, and sends a withdrawal for the chosen tier. requestWithdrawInfo loads the balance, the
 * tiers into withdrawData and the notices into noticeList; a later load overwrites all three in
 * place. One tier at a time is marked isSelected, and selectedPosition tracks it for the coin
 * check. The withdraw button runs local checks before withdraw() posts the request and keeps the
 * button disabled until a reply comes back. Notice rotation runs through handler messages, which
 * onDestroy clears.
 */
package com.obmelia.walker.modules.withdraw

import android.graphics.Color
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.recyclerview.widget.GridLayoutManager

import com.obmelia.walker.BaseActivity
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.common.OnItemClickListener
import com.obmelia.walker.common.RefreshTaskEvent
import com.obmelia.walker.common.SingleTopIntent
import com.obmelia.walker.common.view.SimpleAlert
import com.obmelia.walker.modules.login.LoginPathChooseActivity
import com.obmelia.walker.modules.login.PhoneNumOperationActivity
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.obmelia.walker.request.WithdrawRequest
import com.obmelia.walker.request.WithdrawRequestHelper
import com.obmelia.walker.wxapi.WXManager
import com.prinotec.cnframework.utils.HBHandler

import kotlinx.android.synthetic.main.activity_withdraw.*

import kotlin.math.roundToInt

import org.greenrobot.eventbus.EventBus

import org.json.JSONObject

/**
 * Implements HBHandler.IHandler so that the messages posted to handler come back through
 * handleMessage.
 */
class WithdrawActivity : BaseActivity(), HBHandler.IHandler {

    private companion object {
        /**
         * The message code for the notice rotation; handleMessage ignores every other code.
         */
        const val MESSAGE_NOTICE_LOOP = 1024
    }

    private val noticeList = arrayListOf<String>()
    /**
     * This list is shared with WithdrawAdapter, so clearing and refilling it in place updates the
     * grid after notifyDataSetChanged.
     */
    private val withdrawData = arrayListOf<WithdrawData>()
    private val handler = HBHandler(this)

    /**
     * Starts at 0, so the first click always passes the one-second check.
     */
    private var lastClickWithdrawButtonTime = 0L
    /**
     * Index of the selected tier; it is updated everywhere isSelected is moved.
     */
    private var selectedPosition = 0

    /**
     * Stays null until the grid's post block runs, which is why every call on it is null-safe.
     */
    private var withdrawAdapter: WithdrawAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)

        // toolbar
        toolbar.setBackgroundColor(Color.WHITE)

        toolbarBack.setOnClickListener {
            finish()
        }
        toolbarTitle.setText("兑换奖励")

        // Shows the cached values first; requestWithdrawInfo replaces them when the server
        // replies.
        coinCountTextView.setText(UserInfoManager.coins.toString())
        currentMoneyTextView.setText(UserInfoManager.money + "元")

        menu.setOnClickListener {
            startActivity(SingleTopIntent(this, WithdrawRecordActivity::class.java))
        }

        // request materials
        requestWithdrawInfo()

        // Posting waits for layout, so withdrawMoneyGrid.width is measured when the adapter is
        // given it.
        withdrawMoneyGrid.post {

            // Both scroll directions are turned off, so the grid shows every tier at once inside
            // the page.
            withdrawMoneyGrid.setLayoutManager(object : GridLayoutManager(this, 3) {
                override fun canScrollVertically(): Boolean {
                    return false
                }

                override fun canScrollHorizontally(): Boolean {
                    return false
                }
            })

            withdrawAdapter = WithdrawAdapter(withdrawData, withdrawMoneyGrid.width)
            withdrawAdapter?.setOnItemClickListener(object : OnItemClickListener {
                override fun onClick(view: View, position: Int) {
                    // Clearing every flag before setting one keeps exactly one tier selected.
                    for (data in this@WithdrawActivity.withdrawData) {
                        data.isSelected = false
                    }

                    this@WithdrawActivity.withdrawData[position].isSelected = true
                    withdrawAdapter?.notifyDataSetChanged()

                    needCoinsTextView.setText(this@WithdrawActivity.withdrawData[position].coins)

                    this@WithdrawActivity.selectedPosition = position
                }
            })
            withdrawMoneyGrid.setAdapter(withdrawAdapter)
        }

        withdrawButton.setOnClickListener {

            // Ignores clicks within 1000 ms of the last accepted one. The time is recorded only
            // after the empty-list check, so clicks made before the tiers load do not start the
            // timer.
            if (System.currentTimeMillis() - lastClickWithdrawButtonTime < 1000) {
                return@setOnClickListener
            }

            if (withdrawData.size <= 0) {
                return@setOnClickListener
            }

            lastClickWithdrawButtonTime = System.currentTimeMillis()

            // This coin check reads the tier at selectedPosition, which is kept on the tier with
            // isSelected, the one sent (getSelectedWithdrawData). A coins string that is not an
            // integer counts as 0 and passes this check.
            val needCoins = withdrawData[selectedPosition].coins.toIntOrNull() ?: 0

            // This only checks the cached balance; the server can still reject the request with
            // 8006.
            if (needCoins > UserInfoManager.coins) {
                showAlert("金币数还不够哦，继续加油吧~", "好的")
                return@setOnClickListener
            }

            if (!UserInfoManager.isLogin()) {
                showAlert("需要登录后才能提现哦~", "去登录", "取消", onConfirm = {
                    startActivity(SingleTopIntent(this, LoginPathChooseActivity::class.java))
                })
                return@setOnClickListener
            }

            // verify bind accounts
            if (UserInfoManager.userInfo?.weixinId?.isBlank() == true) {
                showAlert("为了您的资金安全，提现需要绑定微信", "立即绑定", "取消", onConfirm = {
                    WXManager.tryToBind(this)
                })
                return@setOnClickListener
            }

            if (UserInfoManager.userInfo?.phone?.isBlank() == true) {
                showAlert("为了您的资金安全，提现需要绑定手机号", "立即绑定", "取消", onConfirm = {
                    startActivity(SingleTopIntent(this, PhoneNumOperationActivity::class.java).putExtra(PhoneNumOperationActivity.EXTRA_BIND_PHONE_NUM, true))
                })
                return@setOnClickListener
            }

            // get selected data
            val selectedData = getSelectedWithdrawData() ?: return@setOnClickListener
            // Disabled tiers can be selected in the grid, so this check stops them from being
            // sent.
            if (!selectedData.enable) {
                showAlert("无法使用此提现档位", "好的")
                return@setOnClickListener
            }

            withdraw(selectedData)
        }


        changeWithdrawButtonStatues(true)
    }

    /**
     * Disabling the button blocks a second request while one is in flight; withdraw() turns it
     * back on in both callbacks.
     */
    private fun changeWithdrawButtonStatues(isClickable: Boolean) {
        if (isClickable) {
            withdrawButton.isClickable = true
            withdrawButton.isEnabled = true
            withdrawButton.text = "去提现"

        } else {
            withdrawButton.isClickable = false
            withdrawButton.isEnabled = false
            withdrawButton.text = "提现中"

        }
    }


    private fun createTextSwitcherAnimation() {
        // Uses the laid-out height when there is one. Otherwise measure(0, 0) gives unspecified
        // specs, so the view reports its natural height.
        val height = if (noticeTextSwitcher.height > 0) {
            noticeTextSwitcher.height
        } else {
            noticeTextSwitcher.measure(0, 0)
            noticeTextSwitcher.measuredHeight
        }

        val inAnimation = AnimationSet(true)
        val outAnimation = AnimationSet(true)

        val inAlpha = AlphaAnimation(0f, 1f)
        // The incoming text slides up from one view-height below while fading in. Together with
        // the outgoing animation, each notice moves up and out as the next one rises in, over 500
        // ms.
        val inTranslate = TranslateAnimation(
            Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
            Animation.ABSOLUTE, height.toFloat(), Animation.ABSOLUTE, 0f
        )
        inAnimation.addAnimation(inAlpha)
        inAnimation.addAnimation(inTranslate)
        inAnimation.duration = 500
        val outAlpha = AlphaAnimation(1f, 0f)
        val outTranslate = TranslateAnimation(
            Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
            Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -height.toFloat()
        )
        outAnimation.addAnimation(outAlpha)
        outAnimation.addAnimation(outTranslate)
        outAnimation.duration = 500

        noticeTextSwitcher.inAnimation = inAnimation
        noticeTextSwitcher.outAnimation = outAnimation
    }

    private fun requestWithdrawInfo() {
        WithdrawRequestHelper.getWithdrawList(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // The response body is cast straight to a JSONObject. Each of the three sections
                // (money, cash_list, notice) is applied only when it is present.
                val data = resultData.data as JSONObject

                val moneyInfo = data.optJSONObject("money")
                if (moneyInfo != null) {
                    // When rate is missing, optInt falls back to Int.MAX_VALUE. The tier coin
                    // costs below are then very large, and roundToInt caps them at Int.MAX_VALUE.
                    UserInfoManager.rate = moneyInfo.optInt("rate", Int.MAX_VALUE)
                    UserInfoManager.coins = moneyInfo.optInt("coins")
                    coinCountTextView.setText(UserInfoManager.coins.toString())
                    currentMoneyTextView.setText(UserInfoManager.money + "元")
                }

                val cashList = data.optJSONArray("cash_list")
                if (cashList != null) {
                    withdrawData.clear()
                    // -1 means no enabled tier has been seen yet; it becomes the index of the
                    // first tier with is_can_cash == 1.
                    var firstSelected = -1

                    for (i in 0 until cashList.length()) {
                        val name = cashList.getJSONObject(i).optString("name")
                        val isOnce = cashList.getJSONObject(i).optInt("is_once")
                        val isCanCash = cashList.getJSONObject(i).optInt("is_can_cash")
                        if (isCanCash == 1 && firstSelected == -1) {
                            firstSelected = i
                        }
                        // The coin cost is the tier name read as a number, times the rate,
                        // rounded. For example, name "0.5" with rate 10000 gives "5000".
                        withdrawData.add(WithdrawData(name, (name.toFloat() * UserInfoManager.rate).roundToInt().toString(), isOnce == 1, isCanCash == 1, false))

                        // The preselected tier (see below) becomes selectedPosition, and its coin
                        // cost is shown.
                        if (i == maxOf(firstSelected, 0)) {
                            // Tiers [disabled, enabled]: at i=0, firstSelected is -1, so index 0
                            // is picked; at i=1, firstSelected becomes 1, so the pick moves to 1.
                            selectedPosition = i
                            needCoinsTextView.setText(withdrawData[selectedPosition].coins)
                        }
                    }

                    // Falls back to the first tier when none is enabled, which keeps the selection
                    // matched to selectedPosition.
                    if (firstSelected != -1) {
                        withdrawData[firstSelected].isSelected = true
                    } else {
                        if (withdrawData.isNotEmpty()) {
                            withdrawData[0].isSelected = true
                        }
                    }

                    // If the adapter does not exist yet, nothing is lost, because it is later
                    // built on this same list.
                    withdrawAdapter?.notifyDataSetChanged()
                }

                val notice = data.optJSONArray("notice")
                if (notice != null && notice.length() > 0) {
                    // A reload replaces the notices and restarts their rotation.
                    noticeList.clear()
                    handler.removeMessages(MESSAGE_NOTICE_LOOP)
                    for (i in 0 until notice.length()) {
                        noticeList.add(notice.getString(i))
                    }

                    // The factory makes the switcher's two views, so it is set on the first load only.
                    if (noticeTextSwitcher.childCount == 0) noticeTextSwitcher.setFactory(ViewSwitcher.ViewFactory {
                        val tv = TextView(this@WithdrawActivity)
                        tv.setTextColor(resources.getColor(R.color.white))
                        tv.setTextSize(10.66f)
                        tv
                    })
                    // This always shows the first notice at once; the first message then carries
                    // index 0 as the position being shown.
                    noticeTextSwitcher.setText(noticeList.first())
                    createTextSwitcherAnimation()

                    handler.sendMessageDelayed(handler.obtainMessage().apply {
                        what = MESSAGE_NOTICE_LOOP
                        obj = 0

                    }, 2000L)
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the notice rotation, so it no longer touches this activity's views.
        handler.removeCallbacksAndMessages(null)
    }

    override fun handleMessage(message: Message) {
        if (message.what == MESSAGE_NOTICE_LOOP) {
            (message.obj as? Int)?.let { pos ->
                val realPos = if (pos == noticeList.size - 1) 0 else pos + 1
                noticeTextSwitcher.setText(noticeList[realPos])

                handler.sendMessageDelayed(handler.obtainMessage().apply {
                    what = MESSAGE_NOTICE_LOOP
                    obj = realPos

                }, 2000L)
            }
        }
    }

    /**
     * onConfirm can be null, in which case the confirm listener is given null.
     */
    private fun showAlert(content: String, confirmBtnText: String, cancelButtonText: String? = null, onConfirm: (() -> Unit)? = null) {
        val alert = SimpleAlert(this, content, confirmBtnText, cancelButtonText)
        alert.setConfirmListener(onConfirm)
        alert.show()
    }

    /**
     * Returns the first tier marked isSelected, or null when the list is empty or nothing is
     * marked; the click handler then does nothing.
     */
    private fun getSelectedWithdrawData(): WithdrawData? {
        for (data in withdrawData) {
            if (data.isSelected) {
                return data
            }
        }

        return null
    }

    private fun withdraw(data: WithdrawData) {
        changeWithdrawButtonStatues(false)

        // The request sends only data.money. The reply goes to onResponseFailed or
        // onResponseSucceed, and the code decides which alert is shown.
        RequestManager.getRetrofit().create(WithdrawRequest::class.java).withdraw(data.money).enqueue(object : BaseCallback() {
            override fun onResponseFailed() {
                Toast.makeText(this@WithdrawActivity, getString(R.string.request_error), Toast.LENGTH_LONG).show()
                changeWithdrawButtonStatues(true)
            }

            override fun onResponseSucceed(resultData: ResultData) {
                when (resultData.code) {
                    // On success, the balance and tiers are reloaded and RefreshTaskEvent is
                    // posted so other subscribers can refresh.
                    RequestManager.REQUEST_SUCCESS_CODE -> {
                        showAlert("提现成功，请注意查收微信到账情况", "好的")
                        requestWithdrawInfo()

                        // refresh task
                        EventBus.getDefault().post(RefreshTaskEvent())
                    }

                    8001 -> {
                        showAlert("账户不存在或已被封禁", "好的")
                    }

                    8002 -> {
                        showAlert("为了您的资金安全，提现需要绑定手机号", "立即绑定", "取消", onConfirm = {
                            startActivity(SingleTopIntent(this@WithdrawActivity, PhoneNumOperationActivity::class.java).putExtra(PhoneNumOperationActivity.EXTRA_BIND_PHONE_NUM, true))
                        })
                    }

                    8003 -> {
                        showAlert("为了您的资金安全，提现需要绑定微信", "立即绑定", "取消", onConfirm = {
                            WXManager.tryToBind(this@WithdrawActivity)
                        })
                    }

                    8004 -> {
                        showAlert("无法使用此提现档位", "好的")
                    }

                    8005 -> {
                        showAlert("一天只能提现一次，今日已经提现过", "好的")
                    }

                    8006 -> {
                        showAlert("金币数还不够哦，继续加油吧~", "好的")
                    }

                    // 8008 also reloads the tiers and balance, just like success. The other codes
                    // only show an alert.
                    8008 -> {
                        showAlert("提现申请已提交", "好的")
                        requestWithdrawInfo()
                    }

                    else -> {
                        showAlert("提现失败，错误码：${resultData.code}", "好的")
                    }
                }
                // The button is re-enabled after every code, including the error codes.
                changeWithdrawButtonStatues(true)
            }
        })
    }

}
