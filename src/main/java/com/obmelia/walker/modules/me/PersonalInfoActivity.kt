/*
 * Rebuilds the rows from UserInfoManager's userInfo on create, on each UserInfoChangedEvent and
 * after the notification switch, then redraws the list; the adapter only reads rows, so every
 * change goes through refreshView. A null userInfo gives empty nickname and invitation code, phone
 * and WeChat rows offering to bind, and no config row.
 */
package com.obmelia.walker.modules.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obmelia.walker.BaseActivity
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.WalkerApplication
import com.obmelia.walker.common.SingleTopIntent
import com.obmelia.walker.common.UserInfoChangedEvent
import com.obmelia.walker.modules.login.PhoneNumOperationActivity
import com.obmelia.walker.notifcation.WalkerNotificationManager
import com.obmelia.walker.wxapi.WXManager
import com.prinotec.keepalive.HBPermanentUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The logged-in user's settings: the profile from UserInfo, binding the phone and WeChat, the ongoing
 * notification switch, the config screen for an admin, and logout back to a visitor.
 */
class PersonalInfoActivity : BaseActivity() {

    /** A row with an action shows the arrow. */
    private class Row(val title: String, val desc: String, val action: (() -> Unit)? = null)

    /**
     * Filled by refreshView and read by the adapter by position.
     */
    private val rows = mutableListOf<Row>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_info)
        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.toolbarTitle).text = "个人设置"
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@PersonalInfoActivity)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = rows.size

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_personal_info, parent, false)) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val row = rows[position]
                    holder.itemView.findViewById<TextView>(R.id.titleTextView).text = row.title
                    holder.itemView.findViewById<TextView>(R.id.descTextView).text = row.desc
                    // Rows without an action hide the arrow and do nothing when tapped.
                    holder.itemView.findViewById<View>(R.id.arrow).visibility = if (row.action == null) View.GONE else View.VISIBLE
                    // A listener is set on every bind because holders are reused for different
                    // rows.
                    holder.itemView.setOnClickListener { row.action?.invoke() }
                }
            }
        }
        // Logout finishes every screen but MainActivity, this one included.
        findViewById<View>(R.id.logoutButton).setOnClickListener { WalkerApplication.instance.logout() }
        /**
         * Rows are built before registering, so the first list shows without waiting for an event.
         */
        refreshView()
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the register in onCreate so no events reach a destroyed screen.
        EventBus.getDefault().unregister(this)
    }

    /** A bind made from here comes back as new user info. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoChangedEvent) {
        refreshView()
    }

    private fun refreshView() {
        val userInfo = UserInfoManager.userInfo
        rows.clear()
        rows.add(Row("昵称", userInfo?.nickName ?: ""))
        rows.add(Row("邀请码", userInfo?.invitationCode ?: ""))
        val phone = userInfo?.phone ?: ""
        // A blank phone, whitespace included, counts as unbound; tapping opens the phone screen in
        // bind mode.
        rows.add(if (phone.isNotBlank()) Row("手机号", phone) else Row("手机号", "去绑定") {
            startActivity(SingleTopIntent(this, PhoneNumOperationActivity::class.java).putExtra(PhoneNumOperationActivity.EXTRA_BIND_PHONE_NUM, true))
        })
        // A null or blank WeChat id counts as unbound; tapping starts the WeChat bind.
        rows.add(if (userInfo?.weixinId?.isNotBlank() == true) Row("微信", "已绑定") else Row("微信", "去绑定") {
            WXManager.tryToBind(this)
        })
        // Read once per refresh; the row's action captures this value, so each tap flips the state
        // the row showed.
        val notificationEnabled = WalkerNotificationManager.isOngoingNotificationEnabled()
        rows.add(Row("常驻通知栏", if (notificationEnabled) "已开启" else "已关闭") {
            if (notificationEnabled) {
                WalkerNotificationManager.disableOngoingNotification(this)
            } else {
                WalkerNotificationManager.enableOngoingNotification(this)
            }
            // Shows or removes the notification at once.
            HBPermanentUtils.refreshNotification()
            // Rebuilds the rows so the label and the captured state follow the new setting.
            refreshView()
        })
        // Only isAdmin equal to 1 adds the config row; null info or any other value leaves it out.
        if (userInfo?.isAdmin == 1) {
            rows.add(Row("配置", "") { startActivity(SingleTopIntent(this, ConfigActivity::class.java)) })
        }
        // Found again by id each time, since the adapter is only held by the view.
        findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }
}
