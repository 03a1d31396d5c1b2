package com.obmelia.walker.modules.home.alert

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.obmelia.walker.R
import com.prinotec.cnframework.HBAlertDialog

/**
 * Says that a claim is past its limit and offers a reward video to claim the coins anyway. Confirm runs
 * the listener (the video and the claim after it), then the alert closes.
 */
class GetCoinsLimitAlert(context: Context, private val limitType: LimitType, private val coins: Int) : HBAlertDialog(context) {
    enum class LimitType {
        /** More steps than one claim may turn into coins. */
        STEPS_LIMIT,
        /** Today's random coins are used up. */
        RANDOM_COINS_LIMIT
    }

    private var confirmButtonClickedListener: (() -> Unit)? = null

    fun setConfirmButtonClickedListener(listener: () -> Unit) {
        confirmButtonClickedListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alert_get_coins_limit)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        findViewById<TextView>(R.id.coinsTextView).text = "${coins}金币"
        findViewById<TextView>(R.id.contentTextView).text = when (limitType) {
            LimitType.STEPS_LIMIT -> "本次步数超过单次领取上限，看视频可一次领取"
            LimitType.RANDOM_COINS_LIMIT -> "今日随机金币已领取到上限，看视频可继续领取"
        }
        findViewById<TextView>(R.id.confirmButton).setOnClickListener {
            confirmButtonClickedListener?.invoke()
            dismiss()
        }
        findViewById<TextView>(R.id.closeButton).setOnClickListener { dismiss() }
    }
}
