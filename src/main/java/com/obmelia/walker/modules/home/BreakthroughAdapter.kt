/*
 * Lays out a horizontal row of milestone cells, each an equal share of recyclerViewWidth, and
 * draws each cell from its item's status: 0, 1 or any other value, with the last cell showing a
 * gift instead of coins. Holders are reused, so each bind first resets every optional view and
 * then turns on only what that status needs. One ValueAnimator held by the adapter bobs the bubble
 * of the most recently bound status-1 cell, and cancelAnimation hides that bubble and stops it.
 * Set recyclerViewWidth before any cell is created; the click listener is read at click time, so
 * it can be set later.
 */
package com.obmelia.walker.modules.home

import android.animation.ValueAnimator
import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.obmelia.walker.R
import com.obmelia.walker.common.OnItemClickListener
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.utils.HBDisplayUtil

/**
 * data is indexed directly by position, so its size sets both the cell count and each cell's
 * width.
 */
class BreakthroughAdapter(val data: List<BreakthroughInfo>) :
    RecyclerView.Adapter<BreakthroughAdapter.ViewHolder>() {
    /**
     * Stays null until setOnItemClickListener is called; clicks before that are ignored.
     */
    private var listener: OnItemClickListener? = null
    /**
     * Total pixel width shared among the cells; it stays 0 until the caller sets it.
     */
    var recyclerViewWidth = 0
    /**
     * Bubble of the last bound status-1 cell; the shared animator moves whatever view this holds
     * at each frame.
     */
    private var animBubbleView: View? = null
    private var bubbleAnimator: ValueAnimator? = null

    /**
     * Looks up the child views once per inflated cell so binding doesn't search the tree again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val indicatorImageView: ImageView = itemView.findViewById(R.id.indicatorImageView)
        val playVideoIcon: ImageView = itemView.findViewById(R.id.playVideoIcon)
        val giftIcon: ImageView = itemView.findViewById(R.id.giftIcon)
        val coinsIcon: TextView = itemView.findViewById(R.id.coinsIcon)
        val bubble: TextView = itemView.findViewById(R.id.bubble)
        val giftAnimationView: LottieAnimationView = itemView.findViewById(R.id.giftAnimationView)
        val lineLeftView: View = itemView.findViewById(R.id.lineLeftView)
        val lineRightView: View = itemView.findViewById(R.id.lineRightView)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_breakthrough, parent, false)
        // recyclerViewWidth must be set before cells are created, or they get zero width. Example:
        // width 1000 px with 5 items gives 200 px per cell. Empty data
        // never reaches here because getItemCount is 0.
        view.layoutParams = LinearLayout.LayoutParams(recyclerViewWidth / data.size, LinearLayout.LayoutParams.MATCH_PARENT)
        return ViewHolder(view)
    }
    /**
     * The listener is read at click time, so cells bound before this call still report to it.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        // Reports the position captured at bind time to the listener.
        holder.itemView.setOnClickListener {
            if (position != RecyclerView.NO_POSITION) {
                listener?.onClick(it, position)
            }
        }
        // Reset everything a reused holder may still show, such as a playing gift animation from
        // the last cell now bound to a middle one.
        holder.giftIcon.visibility = View.INVISIBLE
        holder.coinsIcon.visibility = View.INVISIBLE
        holder.playVideoIcon.visibility = View.INVISIBLE
        holder.giftAnimationView.visibility = View.INVISIBLE
        holder.giftAnimationView.pauseAnimation()
        holder.bubble.visibility = View.INVISIBLE
        holder.lineRightView.visibility = View.VISIBLE
        holder.lineLeftView.visibility = View.VISIBLE
        // The first cell has no predecessor, so its left connector is hidden.
        if (position == 0) {
            holder.lineLeftView.visibility = View.INVISIBLE
        }
        // Status 0: the left line uses color1, and the indicator is the done image.
        if (item.status == 0) {
            // The last cell shows the static gift and no right line; other cells show an empty
            // unselected coin.
            if (position == data.size - 1) {
                holder.giftIcon.visibility = View.VISIBLE
                holder.lineRightView.visibility = View.INVISIBLE
            } else {
                // The gradient runs vertically from 0 to the text size, and CLAMP repeats the edge
                // colours beyond that.
                val gradient = LinearGradient(
                    0f, 0f, 0f, holder.coinsIcon.textSize,
                    HBApplication.context.resources.getColor(R.color.text_color_gold1),
                    HBApplication.context.resources.getColor(R.color.text_color_gold2),
                    Shader.TileMode.CLAMP
                )
                holder.coinsIcon.paint.shader = gradient
                holder.coinsIcon.visibility = View.VISIBLE
                holder.coinsIcon.setBackgroundResource(R.drawable.ic_checkin_coins_unselected)
                holder.coinsIcon.text = ""
                holder.lineRightView.setBackgroundColor(
                    HBApplication.context.resources.getColor(
                        R.color.breakthrough_line_color1
                    )
                )
            }
            holder.lineLeftView.setBackgroundColor(
                HBApplication.context.resources.getColor(
                    R.color.breakthrough_line_color1
                )
            )
            holder.indicatorImageView.setImageResource(R.drawable.ic_done_indicator)
        } else if (item.status == 1) {
            // Status 1 shows the reward bubble (coins 50 gives "+50") and the play icon, with a
            // color1 left line and a color2 right line.
            holder.bubble.visibility = View.VISIBLE
            holder.bubble.text = "+" + item.coins
            holder.playVideoIcon.visibility = View.VISIBLE
            holder.lineLeftView.setBackgroundColor(
                HBApplication.context.resources.getColor(
                    R.color.breakthrough_line_color1
                )
            )
            holder.lineRightView.setBackgroundColor(
                HBApplication.context.resources.getColor(
                    R.color.breakthrough_line_color2
                )
            )
            holder.indicatorImageView.setImageResource(R.drawable.ic_current_indicator)

            // bubble animation
            animBubbleView = holder.bubble
            // animBubbleView is set before starting, so the new animator moves this bubble; if
            // several status-1 cells are bound, only the last one bound keeps animating.
            startAnimation()
        } else {
            // Any other status: the last cell plays the gift animation, hides its right line, and
            // returns so the coin setup below is skipped.
            if (position == data.size - 1) {
                holder.giftAnimationView.visibility = View.VISIBLE
                holder.giftAnimationView.playAnimation()
                holder.lineRightView.visibility = View.INVISIBLE
                holder.lineLeftView.setBackgroundColor(
                    HBApplication.context.resources.getColor(
                        R.color.breakthrough_line_color2
                    )
                )
                holder.indicatorImageView.setImageResource(R.drawable.ic_feature_indicator)
                return
            }
            val gradient = LinearGradient(
                0f, 0f, 0f, holder.coinsIcon.textSize,
                HBApplication.context.resources.getColor(R.color.text_color_gold1),
                HBApplication.context.resources.getColor(R.color.text_color_gold2),
                Shader.TileMode.CLAMP
            )
            holder.coinsIcon.paint.shader = gradient
            holder.coinsIcon.visibility = View.VISIBLE
            holder.coinsIcon.setBackgroundResource(R.drawable.ic_checkin_coins_selected)
            // Shows the reward amount itself (coins 30 gives "30") on the selected coin
            // background, with both lines in color2.
            holder.coinsIcon.text = item.coins.toString()
            holder.coinsIcon.setTextColor(HBApplication.context.resources.getColor(R.color.text_color_brown))
            holder.lineLeftView.setBackgroundColor(
                HBApplication.context.resources.getColor(
                    R.color.breakthrough_line_color2
                )
            )
            holder.lineRightView.setBackgroundColor(
                HBApplication.context.resources.getColor(
                    R.color.breakthrough_line_color2
                )
            )
            holder.indicatorImageView.setImageResource(R.drawable.ic_feature_indicator)
        }
    }


    private fun startAnimation() {
        // Bobs the bubble between 0 and 2 dp: 800 ms down, then 800 ms back, repeating until
        // cancelled. The animator of an earlier bind is cancelled first, so one drives the bubble.
        bubbleAnimator?.cancel()
        // The range runs from 0 to 2 dp converted to pixels, so the offset stays the same size on
        // every screen density.
        bubbleAnimator = ValueAnimator.ofFloat(
            0f,
            HBDisplayUtil.dp2Px(HBApplication.context, 2f)
        )
        bubbleAnimator?.repeatCount = ValueAnimator.INFINITE
        bubbleAnimator?.repeatMode = ValueAnimator.REVERSE
        bubbleAnimator?.duration = 800L
        bubbleAnimator?.addUpdateListener {
            // The cast matches ofFloat; the view is read on each frame, so once it is nulled no
            // view moves.
            animBubbleView?.translationY = it.animatedValue as Float
        }
        bubbleAnimator?.start()
    }

    /**
     * Hides the bubble and drops both references; safe calls make it a no-op when nothing is
     * running, and a later status-1 bind starts a new animator.
     */
    fun cancelAnimation() {
        animBubbleView?.visibility = View.INVISIBLE
        animBubbleView = null
        bubbleAnimator?.cancel()
        bubbleAnimator = null
    }
}
