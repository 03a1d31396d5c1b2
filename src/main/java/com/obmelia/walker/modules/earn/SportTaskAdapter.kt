/*
 * Binds a list of tasks into RecyclerView rows, filling title, description, gold-gradient coin
 * text, icon, divider and optional progress bar, and styling each row's action button by task
 * status. Claimable buttons are collected in one set and scaled together by a single looping
 * animator. Waiting or done tasks with seconds left get a per-row CountDownTimer kept in the
 * button's tag, which posts RefreshTaskEvent on the default EventBus when it ends. Because rows
 * are recycled, each bind first removes the button from both sets and cancels its old timer before
 * applying the new state. cancelAnimation stops the shared animator and the countdown timers
 * tracked in the set.
 */
package com.obmelia.walker.modules.earn

import android.animation.ValueAnimator
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obmelia.walker.R
import com.obmelia.walker.common.OnItemClickListener
import com.obmelia.walker.common.RefreshTaskEvent
import com.prinotec.cnframework.HBApplication
import org.greenrobot.eventbus.EventBus

class SportTaskAdapter(val data: List<Task>) : RecyclerView.Adapter<SportTaskAdapter.BaseViewHolder>() {

    /**
     * Single click callback; it stays null until setOnItemClickListener is called, so row clicks
     * before then do nothing.
     */
    private var listener: OnItemClickListener? = null
    /**
     * Shared animator for every claimable button; null means it is not running, which lets
     * startTaskButtonAnimation create at most one at a time.
     */
    private var taskButtonAnimator: ValueAnimator? = null
    /**
     * Buttons currently in the CAN_GET state; the animator's update listener rescales each of them
     * on every frame.
     */
    private var canGetButtons = mutableSetOf<TextView>()
    /**
     * Buttons holding a running CountDownTimer in their tag, kept so cancelAnimation can find and
     * cancel those timers.
     */
    private var countDownButtons = mutableSetOf<TextView>()

    /**
     * Returns early if an animator exists. The value runs from 1.0 to 1.1 over 800 ms and back
     * without end, so claimable buttons pulse up to 10% larger, one full cycle about every 1.6 s.
     */
    private fun startTaskButtonAnimation() {
        if (taskButtonAnimator != null) return
        taskButtonAnimator = ValueAnimator.ofFloat(1f, 1.1f).apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            duration = 800
            addUpdateListener {
                canGetButtons.forEach { button ->
                    button.scaleX = it.animatedValue as Float
                    button.scaleY = it.animatedValue as Float
                }
            }
        }
        taskButtonAnimator?.start()
    }

    /**
     * Nulling the animator lets a later CAN_GET bind start a fresh one; the claimable set is
     * emptied and each countdown button's timer is cancelled through its tag.
     */
    fun cancelAnimation() {
        taskButtonAnimator?.cancel()
        taskButtonAnimator = null
        canGetButtons.clear()
        countDownButtons.forEach {
            (it.tag as? CountDownTimer)?.cancel()
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is NormalViewHolder) {
            holder.apply {
                taskTitle.text = data[position].title
                taskDesc.text = data[position].desc

                // Vertical gradient from gold1 at the top of the text to gold2 one text size
                // lower, clamped beyond; set on the paint so it colours the glyphs of the coin
                // text.
                val linearGradient = LinearGradient(0f, 0f, 0f, taskCoins.textSize, HBApplication.context.resources.getColor(R.color.text_color_gold1), HBApplication.context.resources.getColor(R.color.text_color_gold2), Shader.TileMode.CLAMP)
                val shaderPaint = taskCoins.paint
                shaderPaint.shader = linearGradient
                // Coins are shown with an explicit plus sign, so 50 becomes +50.
                taskCoins.text = "+${data[position].coins}"
                // The listener receives the position captured at bind time in this lambda.
                itemView.setOnClickListener { v ->
                    if (position != RecyclerView.NO_POSITION) listener?.onClick(v, position)
                }

                // Views are recycled, so this button is dropped from both sets, its scale reset
                // and its old timer cancelled. Otherwise a reused row could keep pulsing, stay
                // enlarged or keep ticking for a previous task.
                canGetButtons.remove(button)
                button.scaleX = 1f
                button.scaleY = 1f
                countDownButtons.remove(button)
                if (button.tag != null) {
                    (button.tag as? CountDownTimer)?.cancel()
                }

                when (data[position].status) {
                    TaskStatus.TODO -> {
                        button.setBackgroundResource(R.drawable.bg_button_todo)
                        // Every id currently falls through to the same default label.
                        button.text = when (data[position].id) {

                            else -> {
                                "去完成"
                            }
                        }
                    }
                    TaskStatus.CAN_GET -> {
                        button.setBackgroundResource(R.drawable.bg_button_can_get)
                        button.text = "立即领取"
                        // Joining the set is enough for the running animator to scale this button;
                        // the start call only creates the animator the first time.
                        canGetButtons.add(button)
                        startTaskButtonAnimation()
                    }
                    TaskStatus.DONE, TaskStatus.WAITING_TODO -> {
                        button.setBackgroundResource(R.drawable.bg_button_done)
                        // With no seconds left the button shows a fixed label matching the status;
                        // otherwise it shows a live countdown instead.
                        if (data[position].seconds <= 0) {
                            when (data[position].status) {
                                TaskStatus.DONE -> {
                                    button.text = "已完成"
                                }
                                TaskStatus.WAITING_TODO -> {
                                    button.text = "待完成"
                                }
                                else -> {
                                }
                            }
                        } else {
                            countDownButtons.add(button)
                            val task = data[position]
                            // Duration is seconds converted to milliseconds with a one-second
                            // tick; for example, 90 seconds gives a 90000 ms timer.
                            val countDownTimer = object : CountDownTimer((task.seconds * 1000).toLong(), 1000L) {
                                override fun onTick(millisUntilFinished: Long) {
                                    // With 65000 ms left, totalSeconds is 65, minutes 1 and
                                    // seconds 5, shown as 1:05; seconds are zero-padded, minutes
                                    // are not.
                                    val totalSeconds = millisUntilFinished / 1000
                                    val minutes = totalSeconds / 60
                                    val seconds = totalSeconds % 60
                                    button.text = "$minutes:${if (seconds < 10) "0" else ""}$seconds"
                                }

                                override fun onFinish() {
                                    // The label is not changed here; the posted event lets
                                    // subscribers on the default EventBus reload tasks so the row
                                    // is bound again with fresh data.
                                    EventBus.getDefault().post(RefreshTaskEvent())
                                }
                            }
                            countDownTimer.start()
                            // Kept in the tag so a later rebind of this view, or cancelAnimation,
                            // can cancel it.
                            button.tag = countDownTimer
                        }
                    }
                    else -> {}
                }
                taskIcon.setImageResource(data[position].id.drawableId)
                // The last row hides its divider but keeps its space, since INVISIBLE still takes
                // part in layout.
                if (position == data.size - 1) {
                    bottomLine.visibility = View.INVISIBLE
                } else {
                    bottomLine.visibility = View.VISIBLE
                }
                // A total of 0 means the task has no progress; both views leave the layout and a
                // relayout is requested.
                if (data[position].progressTotal == 0) {
                    progressBar.visibility = View.GONE
                    progressDesc.visibility = View.GONE
                    itemView.requestLayout()
                } else {
                    progressBar.visibility = View.VISIBLE
                    progressDesc.visibility = View.VISIBLE
                    progressBar.max = data[position].progressTotal
                    progressBar.progress = data[position].progressDone
                    // Caps the shown count at the total, so 7 done of 5 shows 5/5, while the bar
                    // gets the raw done value, which ProgressBar clamps to max.
                    if (data[position].progressDone < data[position].progressTotal) {
                        progressDesc.text = "${data[position].progressDone}/${data[position].progressTotal}"
                    } else {
                        progressDesc.text = "${data[position].progressTotal}/${data[position].progressTotal}"
                    }
                }
            }
        }
    }

    /**
     * There is one view type, so every row is a NormalViewHolder inflated from item_sport_task and
     * the type check in onBindViewHolder passes.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sport_task, parent, false)
        return NormalViewHolder(view)
    }

    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Child views are looked up once when the holder is created, so each bind reuses these
     * references.
     */
    class NormalViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val taskTitle: TextView = itemView.findViewById(R.id.taskTitle)
        val taskDesc: TextView = itemView.findViewById(R.id.taskDesc)
        val taskIcon: ImageView = itemView.findViewById(R.id.taskIcon)
        val taskCoins: TextView = itemView.findViewById(R.id.taskCoins)
        val button: TextView = itemView.findViewById(R.id.button)
        val bottomLine: View = itemView.findViewById(R.id.bottomLine)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        val progressDesc: TextView = itemView.findViewById(R.id.progressDesc)
    }
}
