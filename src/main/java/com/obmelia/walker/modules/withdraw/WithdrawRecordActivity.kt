/*
 * Shows the user's withdraw history as a list. onCreate sets up the toolbar and binds a
 * RecyclerView to withdrawData, then sends the history request. When the request succeeds, the
 * callback turns each JSON record into a WithdrawRecordData row and appends it. It then switches
 * between the list and an empty-state image and text, and refreshes the adapter. Nothing is added
 * to the list before the response arrives.
 */
package com.obmelia.walker.modules.withdraw

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obmelia.walker.BaseActivity
import com.obmelia.walker.R
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.obmelia.walker.request.WithdrawRequest
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WithdrawRecordActivity : BaseActivity() {

    /**
     * Starts empty and is handed to the adapter in onCreate. Only the success callback appends to
     * it, so the list stays empty until a successful response.
     */
    private val withdrawData: MutableList<WithdrawRecordData> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_withdraw_record)
        findViewById<FrameLayout>(R.id.toolbar).setBackgroundColor(Color.WHITE)
        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.toolbarTitle).text = "提现记录"
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@WithdrawRecordActivity)
            adapter = WithdrawRecordAdapter(withdrawData)
        }

        // enqueue runs the history call asynchronously, and the parsed result arrives in
        // onResponseSucceed below.
        val request = RequestManager.getRetrofit().create(WithdrawRequest::class.java)
        val call = request.getWithdrawHistory()
        call.enqueue(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // Expects data to be a JSON array of record objects read by the created_at,
                // payment and status keys. A missing status becomes 0 through optInt, which maps
                // to the first label below.
                val jsonArray = resultData.data as JSONArray
                for (i in 0 until jsonArray.length()) {
                    val time = jsonArray.getJSONObject(i).optString("created_at")
                    val money = jsonArray.getJSONObject(i).optString("payment")
                    val status = jsonArray.getJSONObject(i).optInt("status")
                    // Status 0, 1 and 2 pick three fixed labels, and any other code falls back to
                    // a fourth.
                    val operation = when (status) {
                        0 -> "提现成功"
                        1 -> "提现失败"
                        2 -> "审核中"
                        else -> "未知"
                    }
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    // created_at is treated as seconds and scaled to milliseconds for Date, e.g.
                    // 90 becomes 90000 ms. It is then formatted as year-month-day hour:minute in
                    // the device's default locale and time zone.
                    val date = simpleDateFormat.format(Date(time.toLong() * 1000))
                    // Every row gets the same fixed title and the payment prefixed with a plus
                    // sign, e.g. payment 1.5 shows as +1.5.
                    withdrawData.add(WithdrawRecordData("微信提现", date, "+$money", operation))
                }
                // Shows the list when at least one record arrived, otherwise the empty-state image
                // and text. The adapter is notified afterwards so it redraws the appended rows.
                if (withdrawData.size > 0) {
                    findViewById<ImageView>(R.id.noRecordImageView).visibility = View.GONE
                    findViewById<TextView>(R.id.noRecordTextView).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.noRecordImageView).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.noRecordTextView).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                }
                (findViewById<RecyclerView>(R.id.recyclerView).adapter as WithdrawRecordAdapter).notifyDataSetChanged()
            }
        })

    }
}
