/*
 * Shows a row of daily check-in cells, one for each CheckInfo, with each cell given an equal share
 * of recyclerViewWidth. On each bind, a cell takes one of four looks. An unchecked day shows gold
 * coin text, or a playing gift animation if it is the last item. A checked day shows a moving
 * bubble and a play icon when it allows doubling, matches currentCheckDay and has a reward-video
 * placement enabled. Any other checked day shows a grey claimed coin. The bubble animator and the
 * view it moves are shared across the whole adapter, so the owner must call cancelAnimation to
 * stop the movement.
 */
package com.obmelia.walker.modules.earn

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.text.TextPaint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.obmelia.walker.Constants.INSTANCE as Constants
import com.obmelia.walker.R
import com.obmelia.walker.common.OnItemClickListener
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.utils.HBDisplayUtil

class CheckInAdapter(val data: List<CheckInfo>) :
    RecyclerView.Adapter<CheckInAdapter.ViewHolder>() {
    /**
     * Only one bubble at a time is moved by bubbleAnimator. A doubling bind sets this field, and
     * cancelAnimation clears it.
     */
    private var animBubbleView: View? = null
    private var bubbleAnimator: ValueAnimator? = null
    /**
     * Set this before any views are created, because onCreateViewHolder divides it among the
     * items. For example, 1050 px across 7 items gives cells 150 px wide, and leaving it at 0
     * gives cells with no width.
     */
    var recyclerViewWidth: Int = 0
    private var listener: OnItemClickListener? = null
    /**
     * 当前签到是第几天
     */
    var currentCheckDay: Int = 0

    /**
     * Moves the bubble between 0 and 2dp, reversing every 800 ms with no end, so cancelAnimation
     * must be called to stop it. An animator left from an earlier bind is cancelled first.
     */
    private fun startAnimation() {
        bubbleAnimator?.cancel()
        bubbleAnimator = ValueAnimator.ofFloat(0f, HBDisplayUtil.dp2Px(HBApplication.context, 2f))
        bubbleAnimator?.repeatCount = ValueAnimator.INFINITE
        bubbleAnimator?.repeatMode = ValueAnimator.REVERSE
        bubbleAnimator?.duration = 800
        bubbleAnimator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                animBubbleView?.translationY = animation.animatedValue as Float
            }
        })
        bubbleAnimator?.start()
    }

    /**
     * Hides the bubble and drops the shared references, so the animator can no longer move that
     * view. A later doubling bind starts a new animator.
     */
    fun cancelAnimation() {
        animBubbleView?.visibility = View.INVISIBLE
        animBubbleView = null
        bubbleAnimator?.cancel()
        bubbleAnimator = null
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bubble: TextView = itemView.findViewById(R.id.bubble)
        val playVideoIcon: ImageView = itemView.findViewById(R.id.playVideoIcon)
        val coinsIcon: TextView = itemView.findViewById(R.id.coinsIcon)
        val giftAnimationView: LottieAnimationView = itemView.findViewById(R.id.giftAnimationView)
        val giftIcon: ImageView = itemView.findViewById(R.id.giftIcon)
        val desc: TextView = itemView.findViewById(R.id.descTextView)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Every visibility and colour is set again on each bind because holders are reused, and a
     * recycled cell would otherwise keep the look of its previous day.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        // The listener gets the position this cell had when it was bound.
        holder.itemView.setOnClickListener {
            if (position != RecyclerView.NO_POSITION) {
               this.listener?.onClick(it, position)
            }
        }

        // Resets the label colour to the default first, and each branch below then overrides it
        // where needed.
        holder.desc.setTextColor(HBApplication.context.resources.getColor(R.color.text_color_333333))
        if (item.isCheck == CheckStatus.NOT_CHECKED) {
            holder.desc.text = "第${item.day}天"
            // The last day shows only the gift animation, with its label and no coin amount.
            if (position == data.size - 1) {
                holder.desc.setTextColor(HBApplication.context.resources.getColor(R.color.text_color_333333))
                holder.playVideoIcon.visibility = View.INVISIBLE
                holder.coinsIcon.visibility = View.INVISIBLE
                holder.bubble.visibility = View.INVISIBLE
                holder.giftIcon.visibility = View.INVISIBLE
                holder.giftAnimationView.visibility = View.VISIBLE
                holder.giftAnimationView.playAnimation()
            } else {
                holder.playVideoIcon.visibility = View.INVISIBLE
                holder.giftIcon.visibility = View.INVISIBLE
                holder.giftAnimationView.visibility = View.INVISIBLE
                holder.giftAnimationView.cancelAnimation()
                holder.bubble.visibility = View.INVISIBLE

                // The gradient runs down the coin text from its top to textSize pixels, and the
                // end colours are clamped beyond that range. It is set as the shader on the
                // TextView's own paint.
                val shader = LinearGradient(
                    0f, 0f, 0f, holder.coinsIcon.textSize,
                    HBApplication.context.resources.getColor(R.color.text_color_gold1),
                    HBApplication.context.resources.getColor(R.color.text_color_gold2),
                    Shader.TileMode.CLAMP
                )
                val coinsPaint: TextPaint = holder.coinsIcon.paint
                coinsPaint.shader = shader
                holder.coinsIcon.visibility = View.VISIBLE
                holder.coinsIcon.setBackgroundResource(R.drawable.ic_checkin_coins_selected)
                holder.coinsIcon.text = "+${item.coins}"
                holder.coinsIcon.setTextColor(HBApplication.context.resources.getColor(R.color.text_color_brown))
                holder.desc.setTextColor(HBApplication.context.resources.getColor(R.color.text_color_333333))
            }
        } else {
            // All three conditions must hold: the item allows doubling, it is the current check-in
            // day and the reward-video placement is enabled. If any fails, the cell falls through
            // to the claimed look below.
            if (item.doubleCoinsEnable && currentCheckDay == item.day && HBRewardVideoAdManager.isAdPlacementEnable(
                    Constants.adPlacementRewardVideo)
            ) {
                holder.playVideoIcon.visibility = View.VISIBLE
                holder.coinsIcon.visibility = View.INVISIBLE
                holder.giftIcon.visibility = View.INVISIBLE
                holder.giftAnimationView.visibility = View.INVISIBLE
                holder.giftAnimationView.cancelAnimation()

                holder.bubble.visibility = View.VISIBLE
                holder.bubble.text = "+${item.coins}"

                holder.desc.text = "可翻倍"
                holder.desc.setTextColor(HBApplication.context.resources.getColor(R.color.text_color_gold1))
                // Points the shared animator at this cell's bubble. startAnimation cancels any
                // earlier animator, so only the doubling cell bound most recently keeps moving.
                animBubbleView = holder.bubble
                startAnimation()
            } else {
                holder.playVideoIcon.visibility = View.INVISIBLE
                holder.giftIcon.visibility = View.INVISIBLE
                holder.giftAnimationView.visibility = View.INVISIBLE
                holder.giftAnimationView.cancelAnimation()
                holder.bubble.visibility = View.INVISIBLE

                // The claimed look keeps the gradient shader but clears the coin text, so only the
                // unselected coin background shows, with a grey "已领取" label.
                val shader = LinearGradient(
                    0f, 0f, 0f, holder.coinsIcon.textSize,
                    HBApplication.context.resources.getColor(R.color.text_color_gold1),
                    HBApplication.context.resources.getColor(R.color.text_color_gold2),
                    Shader.TileMode.CLAMP
                )
                val coinsPaint: TextPaint = holder.coinsIcon.paint
                coinsPaint.shader = shader
                holder.coinsIcon.visibility = View.VISIBLE
                holder.coinsIcon.setTextColor(Color.parseColor("#BBBBBB"))
                holder.coinsIcon.setBackgroundResource(R.drawable.ic_checkin_coins_unselected)
                holder.coinsIcon.text = ""

                holder.desc.setTextColor(HBApplication.context.resources.getColor(R.color.text_color_999999))
                holder.desc.text = "已领取"
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_check_in, parent, false)
        // Each cell gets recyclerViewWidth divided by data.size as its width and fills the row's
        // height. RecyclerView creates no holders when getItemCount is 0, so an empty list never
        // reaches this division.
        view.layoutParams = LinearLayout.LayoutParams(recyclerViewWidth / data.size,
            ViewGroup.LayoutParams.MATCH_PARENT)
        return ViewHolder(view)
    }
}
