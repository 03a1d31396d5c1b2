/*
 * Shows the user's match history as a header of four totals above a list of per-period records.
 * onCreate wires the toolbar and the RecyclerView first, then requests the record list, and the
 * success callback refills matchRecordList and the header views. The adapter is an inner class
 * that reads matchRecordList directly, so every change to that list must be followed by a notify
 * call. MatchRecord is filled by Gson from the response and can also be written to and read from a
 * Parcel.
 */
package com.obmelia.walker.modules.match

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obmelia.walker.BaseActivity
import com.obmelia.walker.R
import com.obmelia.walker.common.CommonUtils
import com.obmelia.walker.modules.home.view.FullyLinearLayoutManager
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.MatchRequestHelper
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.gyf.immersionbar.ImmersionBar
import org.json.JSONObject

class MatchRecordActivity : BaseActivity() {

    /**
     * Backing list for MatchRecordAdapter, owned by the activity and replaced in full on each
     * successful response; it stays empty until then, so the screen shows no rows before the
     * reply.
     */
    val matchRecordList = mutableListOf<MatchRecord>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_match_record)

        findViewById<TextView>(R.id.toolbarTitle).text = "参赛记录"
        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.recordRecyclerView).layoutManager = FullyLinearLayoutManager(this)
        // The adapter is attached before the request starts, so the callback can reach it later
        // through the view's adapter property and notify it.
        findViewById<RecyclerView>(R.id.recordRecyclerView).adapter = MatchRecordAdapter()

        MatchRequestHelper.getMatchRecordList(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // Replies without the success code are ignored, so the list and the header keep
                // whatever they showed before, which is the empty state on first load.
                if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE) {
                    val jsonData = resultData.data as JSONObject
                    // Clearing before addAll stops a repeated response from duplicating rows.
                    matchRecordList.clear()
                    // The "list" field is read as a JSON string and parsed with a TypeToken, so
                    // Gson builds MatchRecord objects rather than generic maps.
                    val list = Gson().fromJson<List<MatchRecord>>(
                            jsonData.optString("list"),
                            object : TypeToken<List<MatchRecord>>(){}.type
                    )
                    matchRecordList.addAll(list)
                    findViewById<RecyclerView>(R.id.recordRecyclerView).adapter?.notifyDataSetChanged()

                    // optInt gives 0 for a missing or non-numeric key, so an absent total shows as
                    // zero instead of throwing.
                    findViewById<TextView>(R.id.totalCoins).text = CommonUtils.formatString(jsonData.optInt("totalCoinCount"))
                    findViewById<TextView>(R.id.matchCount).text = CommonUtils.formatString(jsonData.optInt("signUpCount"))
                    findViewById<TextView>(R.id.matchMaxReward).text = CommonUtils.formatString(jsonData.optInt("mostHighCoins"))
                    findViewById<TextView>(R.id.matchMaxSteps).text = CommonUtils.formatString(jsonData.optInt("mostHighSteps"))
                }
            }
        })
    }

    override fun setStatusBarColor() {
        ImmersionBar.with(this).statusBarDarkFont(false).init()
    }

    /**
     * Gson maps the server keys through SerializedName, so "period" lands in stage. The Parcelable
     * methods write five fields in a fixed order, and createFromParcel must read them back in that
     * same order.
     */
    @SuppressLint("ParcelCreator")
    data class MatchRecord(
            @SerializedName("period") val stage: String,
            @SerializedName("totalCoins") val totalCoins: Int,
            @SerializedName("totalUserCount") val totalUserCount: Int,
            @SerializedName("coins") val coins: Int,
            @SerializedName("status") val status: Int
    ): Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(stage)
            parcel.writeInt(totalCoins)
            parcel.writeInt(totalUserCount)
            parcel.writeInt(coins)
            parcel.writeInt(status)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<MatchRecord> = object : Parcelable.Creator<MatchRecord> {
                override fun createFromParcel(parcel: Parcel): MatchRecord {
                    // Reads stage, totalCoins, totalUserCount, coins and status in the order
                    // writeToParcel wrote them; a null string becomes empty.
                    return MatchRecord(
                            parcel.readString() ?: "",
                            parcel.readInt(),
                            parcel.readInt(),
                            parcel.readInt(),
                            parcel.readInt(),
                    )
                }

                override fun newArray(size: Int): Array<MatchRecord?> {
                    return arrayOfNulls(size)
                }

            }
        }
    }

    /**
     * Inner class, so it can read the activity's matchRecordList and resources; the item count
     * follows that list's current size.
     */
    inner class MatchRecordAdapter: RecyclerView.Adapter<MatchRecordAdapter.ViewHolder>() {

        override fun getItemCount(): Int {
            return matchRecordList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = matchRecordList[position]
            // Appends the period suffix to the stage value sent by the server.
            holder.stage.text = "${item.stage}期"
            holder.totalCoins.text = CommonUtils.formatString(item.totalCoins)
            holder.receiveNum.text = CommonUtils.formatString(item.totalUserCount)
            holder.rewardCoins.text = CommonUtils.formatString(item.coins)
            // Only status 1 is shown as target not reached, in grey; every other value, including
            // 0, is shown as reached, in yellow.
            if (item.status == 1) {
                holder.descTextView.text = "未达标"
                holder.descTextView.setTextColor(resources.getColor(R.color.text_color_9B9B9B))
            } else {
                holder.descTextView.text = "已达标"
                holder.descTextView.setTextColor(resources.getColor(R.color.text_color_yellow1))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_match_record, parent, false)
            return ViewHolder(view)
        }

        /**
         * Looks up the five row views once per holder, so binding only sets text and colour.
         */
        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val stage: TextView = itemView.findViewById(R.id.stage)
            val descTextView: TextView = itemView.findViewById(R.id.descTextView)
            val totalCoins: TextView = itemView.findViewById(R.id.totalCoins)
            val receiveNum: TextView = itemView.findViewById(R.id.receiveNum)
            val rewardCoins: TextView = itemView.findViewById(R.id.rewardCoins)
        }

    }

}
