/*
 * Binds a list of Task entries to task rows, filling in the title, description, gold-gradient coin
 * reward, icon, progress text and a status button. The button state feeds two shared sets.
 * Claimable buttons join canGetButtons, and one infinite ValueAnimator scales every member of that
 * set. Counting-down buttons join countDownButtons and keep their CountDownTimer in the view's
 * tag; when a countdown finishes it posts a RefreshTaskEvent. Since holders are recycled, each
 * bind first detaches the button from both sets, and cancelAnimation stops the animator and
 * cancels every tracked timer.
 */
package com.obmelia.walker.modules.earn

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obmelia.walker.R
import com.obmelia.walker.common.OnItemClickListener
import com.obmelia.walker.common.RefreshTaskEvent
import com.prinotec.cnframework.HBApplication

import org.greenrobot.eventbus.EventBus

/**
 * Rows are read from data by position on every bind; apart from the two button sets, the adapter
 * keeps no per-item state.
 */
class NormalTaskAdapter(val data: List<Task>) : RecyclerView.Adapter<NormalTaskAdapter.BaseViewHolder>() {
    /**
     * Null until setOnItemClickListener is called; row clicks do nothing before then.
     */
    private var listener: OnItemClickListener? = null

    /**
     * A single animator shared by all claimable buttons; null means it is not running, which is
     * what startTaskButtonAnimation checks.
     */
    private var taskButtonAnimator: ValueAnimator? = null
    private var canGetButtons: MutableSet<TextView> = mutableSetOf()
    /**
     * Every button in this set holds its running CountDownTimer in its tag, which cancelAnimation
     * relies on.
     */
    private var countDownButtons: MutableSet<TextView> = mutableSetOf()

    private fun startTaskButtonAnimation() {
        // Returning early keeps one animator, however many CAN_GET rows bind.
        if (taskButtonAnimator != null) return
        // With REVERSE mode and an 800 ms duration, each button grows by 10% over 800 ms and
        // shrinks back over the next 800 ms.
        taskButtonAnimator = ValueAnimator.ofFloat(1f, 1.1f)
        taskButtonAnimator?.repeatCount = ValueAnimator.INFINITE
        taskButtonAnimator?.repeatMode = ValueAnimator.REVERSE
        taskButtonAnimator?.duration = 800L
        // On each frame, the current scale is written to whatever buttons are in the set, so
        // buttons added later join the same pulse phase.
        taskButtonAnimator?.addUpdateListener {
            canGetButtons.forEach { textView ->
                textView.scaleX = it.animatedValue as Float
                textView.scaleY = it.animatedValue as Float
            }
        }
        taskButtonAnimator?.start()
    }

    fun cancelAnimation() {
        taskButtonAnimator?.cancel()
        // Clearing the field lets a later CAN_GET bind start a fresh animator.
        taskButtonAnimator = null
        canGetButtons.clear()
        for (button in countDownButtons) {
            // The as? cast yields null for a tag that is not a timer, so such buttons are skipped.
            val timer = button.tag as? CountDownTimer
            timer?.cancel()
        }
    }

    override fun getItemCount(): Int = data.size

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Open so onBindViewHolder can check for NormalViewHolder before binding.
     */
    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class NormalViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val taskTitle: TextView = itemView.findViewById(R.id.taskTitle)
        val taskDesc: TextView = itemView.findViewById(R.id.taskDesc)
        val taskIcon: ImageView = itemView.findViewById(R.id.taskIcon)
        val taskCoins: TextView = itemView.findViewById(R.id.taskCoins)
        val button: TextView = itemView.findViewById(R.id.button)
        val bottomLine: View = itemView.findViewById(R.id.bottomLine)
        val progressDesc: TextView = itemView.findViewById(R.id.progressDesc)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is NormalViewHolder) {
            holder.taskTitle.text = data[position].title
            holder.taskDesc.text = data[position].desc
            // A vertical gradient from the top of the text down to its text size, running gold1 to
            // gold2; CLAMP repeats the edge colours beyond that range.
            val gradient = LinearGradient(0f, 0f, 0f, holder.taskCoins.textSize,
                    HBApplication.context.resources.getColor(R.color.text_color_gold1),
                    HBApplication.context.resources.getColor(R.color.text_color_gold2),
                    Shader.TileMode.CLAMP)
            var paint = holder.taskCoins.getPaint()
            paint.shader = gradient
            holder.taskCoins.text = "+${data[position].coins}"

            holder.itemView.setOnClickListener {
                // The click reports the position passed to this bind.
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onClick(it, position)
                }
            }

            // Holders are recycled, so the button may still be pulsing or counting down for a
            // previous item; detach it and reset its scale before binding the new state.
            canGetButtons.remove(holder.button)
            holder.button.scaleX = 1f
            holder.button.scaleY = 1f
            countDownButtons.remove(holder.button)
            if (holder.button.tag != null) {
                val timer = holder.button.tag as? CountDownTimer
                timer?.cancel()
            }
            when (data[position].status) {
                TaskStatus.TODO -> {
                    when(data[position].id){
                        else -> {
                            val gradient = LinearGradient(0f, 0f, 0f, holder.button.textSize,
                                    HBApplication.context.resources.getColor(R.color.colorPrimary),
                                    HBApplication.context.resources.getColor(R.color.colorAccent),
                                    Shader.TileMode.CLAMP)
                            var paint = holder.button.getPaint()
                            paint.shader = gradient
                            holder.button.text = "去完成"
                        }
                    }
                }

                TaskStatus.DONE, TaskStatus.WAITING_TODO -> {
                    // A positive seconds value shows a countdown in place of the DONE or
                    // WAITING_TODO label.
                    if (data[position].seconds > 0) {
                        // A gradient left by an earlier bind would hide the green countdown colour.
                        holder.button.getPaint().shader = null
                        countDownButtons.add(holder.button)
                        // The countdown runs for seconds × 1000 ms and ticks once per second.
                        val timer = object : CountDownTimer(data[position].seconds * 1000L, 1000) {
                            override fun onFinish() {
                                // The button text is not reset here; it keeps its last tick until
                                // subscribers reload the tasks.
                                EventBus.getDefault().post(RefreshTaskEvent())
                            }

                            override fun onTick(millisUntilFinished: Long) {
                                // For example, 125000 ms left gives 125000 / 60000 = 2 minutes and
                                // 125 % 60 = 5 seconds, shown as "2:05"; minutes are not capped,
                                // so 3700 s shows "61:40".
                                val seconds = millisUntilFinished / 1000 % 60
                                holder.button.setTextColor(Color.parseColor("#3ECE66"))
                                holder.button.text = "${millisUntilFinished / 60000}:${if (seconds < 10) 0 else ""}${seconds}"
                            }

                        }
                        timer.start()
                        // Stored so that the next bind of this holder, or cancelAnimation, can
                        // cancel it.
                        holder.button.tag = timer
                    } else {
                        if (data[position].status == TaskStatus.DONE) {
                            var paint = holder.button.getPaint()
                            // The shader is cleared so the grey colour shows instead of a gradient
                            // from an earlier bind.
                            paint.shader = null
                            holder.button.setTextColor(Color.parseColor("#888888"))
                            holder.button.text = "已完成"
                        } else if (data[position].status == TaskStatus.WAITING_TODO) {
                            val gradient = LinearGradient(0f, 0f, 0f, holder.button.textSize,
                                    HBApplication.context.resources.getColor(R.color.colorPrimary),
                                    HBApplication.context.resources.getColor(R.color.colorAccent),
                                    Shader.TileMode.CLAMP)
                            var paint = holder.button.getPaint()
                            paint.shader = gradient
                            holder.button.text = "待完成"
                        }
                    }
                }

                // The shader is cleared for the orange colour, the button joins the pulsing set,
                // and the shared animator starts if it is not already running.
                TaskStatus.CAN_GET -> {
                    val paint = holder.button.getPaint()
                    paint.shader = null
                    holder.button.setTextColor(Color.parseColor("#F97100"))
                    holder.button.text = "立即领取"
                    canGetButtons.add(holder.button)
                    startTaskButtonAnimation()
                }
                else -> {}
            }

            holder.taskIcon.setImageResource(data[position].id.drawableId)

            // A total of zero hides the progress text, and requestLayout remeasures the row
            // without it.
            if (data[position].progressTotal == 0) {
                holder.progressDesc.visibility = View.GONE
                holder.itemView.requestLayout()
            } else {
                holder.progressDesc.visibility = View.VISIBLE
                // Done is capped at total, so 7 done of 5 shows "(5/5)".
                if (data[position].progressDone < data[position].progressTotal) {
                    holder.progressDesc.text = "(${data[position].progressDone}/${data[position].progressTotal})"
                } else {
                    holder.progressDesc.text = "(${data[position].progressTotal}/${data[position].progressTotal})"
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself; every row uses
        // this one layout.
        return NormalViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_normal_task, parent, false))
    }
}
