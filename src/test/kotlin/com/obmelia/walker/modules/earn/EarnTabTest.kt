/*
 * Tests the earn tab against the seeded server: the check-in alert and its doubling, claims of
 * finished tasks, the bind, invite, login and withdraw screens, the video and sport countdowns,
 * and WeChat sharing. Each test opens the tab with openTab, which waits until the start's requests
 * are answered. It finds a task's row by TaskId in the adapter's data, clicks rows with clickItem
 * once laid out, and waits for the expected dialog or toast. The started screens are read from the
 * application shadow. Countdown tests move the server's clock and the app's clock by matching
 * spans (300 with 300_000, 1800 with 1_800_000), so the server's state and the app's timer reach
 * the end together.
 */
package com.obmelia.walker.modules.earn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obmelia.walker.AppHost
import com.obmelia.walker.MainActivity
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager
import com.obmelia.walker.common.WXShareSuccessEvent
import com.obmelia.walker.common.view.SimpleAlert
import com.obmelia.walker.modules.click
import com.obmelia.walker.modules.clickItem
import com.obmelia.walker.modules.dialog
import com.obmelia.walker.modules.home.alert.GetCoinsSuccessAlert
import com.obmelia.walker.modules.login.LoginPathChooseActivity
import com.obmelia.walker.modules.login.PhoneNumOperationActivity
import com.obmelia.walker.modules.me.InviteCodeActivity
import com.obmelia.walker.modules.openTab
import com.obmelia.walker.TestHost
import com.obmelia.walker.modules.toast
import com.obmelia.walker.modules.withdraw.WithdrawActivity
import com.obmelia.walker.request.LoginRequest
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.wxapi.WXManager
import com.prinotec.cnframework.HBApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode

/** The earn tab of the started app against the replacement server (stubs/server/seed.json has the numbers). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class EarnTabTest {
    /**
     * JUnit applies this rule around each test; all waiting, clicking and clock moves go through
     * it.
     */
    @get:Rule
    val app = AppHost()

    private fun MainActivity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Returns the adapter's own data list, so every call sees the list as it is now, including
     * after a reload.
     */
    private fun MainActivity.tasks() = (list(R.id.taskRecyclerView).adapter as NormalTaskAdapter).data

    /** The position of task [id] in the grid, once the grid holds it. */
    private fun MainActivity.task(id: TaskId): Int {
        // Tasks arrive asynchronously, so this waits until the id is present; after that,
        // indexOfFirst finds it instead of returning -1.
        app.waitUntil { tasks().any { it.id == id } }
        return tasks().indexOfFirst { it.id == id }
    }

    /**
     * Days are 1-based and rows 0-based, so day 1 is row 0; the safe cast gives null while the row
     * isn't laid out, which lets waitUntil keep polling.
     */
    private fun MainActivity.stripText(day: Int) =
        (list(R.id.checkInRecyclerView).findViewHolderForAdapterPosition(day - 1) as? CheckInAdapter.ViewHolder)?.desc?.text

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call yields the
     * next started screen, or null when none is left.
     */
    private fun nextActivity() = shadowOf(HBApplication.application).nextStartedActivity

    @Test
    fun checkInOnResumePaysAndIsDoubledThroughAVideo() {
        val main = app.openTab(R.id.navigation_earn)
        // The check-in alert opens on its own when the tab resumes, with no click.
        val alert = app.dialog<CheckInAlert>()
        assertEquals("10金币", alert.findViewById<TextView>(R.id.getMoneyCoins).text.toString())
        assertEquals("10", alert.findViewById<TextView>(R.id.coinCountTextView).text.toString())
        assertEquals("x2", alert.findViewById<TextView>(R.id.doubleCoinBubble).text.toString())
        app.click(alert.findViewById(R.id.doubleCoinButton))
        // After the doubling video the success alert shows 10 while the balance reaches 20, twice
        // the check-in's 10 coins.
        assertEquals(10, app.dialog<GetCoinsSuccessAlert>().coins)
        assertEquals(20, UserInfoManager.INSTANCE.coins)
        app.waitUntil { main.stripText(1) == "已领取" }
    }

    @Test
    fun aLoggedInUserClaimsAFinishedTaskAndOpensTheBindAndInviteCodeFlows() {
        val login = RequestManager.getRetrofit().create(LoginRequest::class.java)
        // Logs in through the request layer and stores the token from the answer's data before the
        // tab opens, so the tab's requests run as that user.
        UserInfoManager.INSTANCE.setToken((TestHost.call { login.weixinLogin("earn-test").enqueue(it) }.data as JSONObject).getString("token"))
        TestHost.call { login.weixinBind("another-wechat").enqueue(it) } // the bind-WeChat task can now be collected
        val main = app.openTab(R.id.navigation_earn)
        val grid = main.list(R.id.taskRecyclerView)
        val bindWeixin = main.task(TaskId.BIND_WEIXIN)
        // The bind already made on the server has to show as collectable before any click.
        assertEquals(TaskStatus.CAN_GET, main.tasks()[bindWeixin].status)
        app.clickItem(grid, bindWeixin)
        assertEquals(500, app.dialog<GetCoinsSuccessAlert>().coins)
        // getOrNull guards against the list being replaced by a shorter one while it reloads.
        app.waitUntil { main.tasks().getOrNull(bindWeixin)?.status == TaskStatus.DONE }

        app.clickItem(grid, main.task(TaskId.BIND_PHONE))
        val bindPhone = nextActivity()
        assertEquals(PhoneNumOperationActivity::class.java.name, bindPhone.component?.className)
        // The extra defaults to false, so the test fails if the bind flag is missing from the
        // intent.
        assertTrue(bindPhone.getBooleanExtra("EXTRA_BIND_PHONE_NUM", false))
        app.clickItem(grid, main.task(TaskId.INPUT_INVITE_CODE))
        assertEquals(InviteCodeActivity::class.java.name, nextActivity().component?.className)
    }

    @Test
    fun watchVideoTaskPaysAfterTheVideoThenCountsDownAndComesBack() {
        val main = app.openTab(R.id.navigation_earn)
        val grid = main.list(R.id.taskRecyclerView)
        val video = main.task(TaskId.WATCH_VIDEO_AD)
        app.clickItem(grid, video)
        // The video task pays 50 coins once the video is done.
        assertEquals(50, app.dialog<GetCoinsSuccessAlert>().coins)
        app.waitUntil { main.tasks().getOrNull(video)?.status == TaskStatus.WAITING_TODO }
        val button = { (grid.findViewHolderForAdapterPosition(video) as NormalTaskAdapter.NormalViewHolder).button.text.toString() }
        // Moves the clock 1 s per poll until the button shows a minutes:seconds countdown starting
        // with 4 or 5.
        app.waitUntil { app.advance(1000); button().matches(Regex("[45]:\\d\\d")) }
        // when the countdown reaches zero the list is loaded again, and the task is open again
        app.server.advance(300)
        app.advance(300_000)
        // At zero the app reloads the list, and the server, moved past the wait, reports the task
        // open again.
        app.waitUntil { main.tasks().getOrNull(video)?.status == TaskStatus.TODO }
        app.waitUntil { app.advance(20); button() == "去完成" }
    }

    @Test
    fun aSportTaskStartsItsCountdownAndIsCollectedAfterAVideo() {
        val main = app.openTab(R.id.navigation_earn)
        val list = main.list(R.id.sportRecyclerView)
        val sports = (list.adapter as SportTaskAdapter).data
        app.waitUntil { sports.isNotEmpty() }
        // Looked up by id after the list is non-empty, so the row position matches the server's
        // order.
        val walk = sports.indexOfFirst { it.id == TaskId.SPORT_WALK }
        app.clickItem(list, walk)
        app.toast("开始运动吧~")
        app.waitUntil { sports.getOrNull(walk)?.status == TaskStatus.WAITING_TODO }
        // The countdown the server started must be between 1 s and 30 minutes.
        assertTrue(sports[walk].seconds in 1..1800)
        val row = { list.findViewHolderForAdapterPosition(walk) as SportTaskAdapter.NormalViewHolder? }
        // One second or more after a 30:00 start the button reads 29:xx; the safe calls keep
        // polling while the row isn't laid out.
        app.waitUntil { app.advance(1000); row()?.button?.text?.startsWith("29:") == true }
        // Progress stays at 0 of 3 until the walk is collected.
        assertEquals("0/3", row()!!.progressDesc.text.toString())
        app.server.advance(1800)
        app.advance(1_800_000)
        app.waitUntil { sports.getOrNull(walk)?.status == TaskStatus.CAN_GET }
        app.clickItem(list, walk)
        assertEquals(60, app.dialog<GetCoinsSuccessAlert>().coins)
        // Collecting the walk raises its progress to 1.
        app.waitUntil { sports.getOrNull(walk)?.progressDone == 1 }
    }

    @Test
    @Config(shadows = [WeChatSigned::class])
    fun withWeChatInstalledTheShareGoesToWeChatWithTheServersThumbnail() {
        // Installing the package lets the SDK see WeChat, and the WeChatSigned shadow makes its
        // signature check pass.
        shadowOf(HBApplication.application.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val main = app.openTab(R.id.navigation_earn)
        app.clickItem(main.list(R.id.taskRecyclerView), main.task(TaskId.SHARE_TO_FRIEND))
        var sent: Intent? = null
        // Each poll removes one started intent, so screens other than WeChat's are read and
        // dropped until WeChat's intent arrives.
        app.waitUntil { sent = nextActivity(); sent?.component?.packageName == "com.tencent.mm" }
        // Rebuilds the share request from the bundle the SDK put in the intent, so scene, link and
        // thumbnail can be checked.
        val share = SendMessageToWX.Req(sent!!.extras)
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, share.scene)
        assertEquals("https://walker.example/invite?code=" + UserInfoManager.INSTANCE.userInfo.invitationCode,
            (share.message.mediaObject as WXWebpageObject).webpageUrl)
        assertTrue(share.message.thumbData.isNotEmpty())
    }

    @Test
    fun aShareWhoseThumbnailDoesNotLoadSaysSo() {
        // Calls the share directly on the main thread with no tab or task, so only the share's own
        // failure path can produce the toast.
        app.onMain { WXManager.share(HBApplication.context, WXManager.WX_SHARE_TYPE_TIMELINE, "https://walker.example/invite", "", "", "") }
        app.toast("分享失败，请稍后重试")
    }

    @Test
    fun aVisitorSharesWithoutWeChatIsPaidWhenTheShareIsReportedAndIsSentToLogInFirst() {
        val main = app.openTab(R.id.navigation_earn)
        val grid = main.list(R.id.taskRecyclerView)
        app.clickItem(grid, main.task(TaskId.SHARE_TO_FRIEND))
        // No WeChat is installed here, so the share shows an alert with the invite code instead.
        val invite = app.dialog<SimpleAlert>().findViewById<TextView>(R.id.contentTextView).text.toString()
        assertTrue(invite, invite.contains("邀请码：" + UserInfoManager.INSTANCE.userInfo.invitationCode))
        // Posting the share event on the main thread is what reports the share; the 30-coin alert
        // follows from it.
        app.onMain { EventBus.getDefault().post(WXShareSuccessEvent()) }
        assertEquals(30, app.dialog<GetCoinsSuccessAlert>().coins)

        app.clickItem(grid, main.task(TaskId.BIND_PHONE))
        // A visitor who picks the bind-phone task is asked to log in first.
        val loginFirst = app.dialog<SimpleAlert>()
        assertEquals("需要登录后才能做该任务哦~", loginFirst.findViewById<TextView>(R.id.contentTextView).text.toString())
        app.click(loginFirst.findViewById(R.id.confirmButton))
        assertEquals(LoginPathChooseActivity::class.java.name, nextActivity().component?.className)

        app.click(main.findViewById(R.id.withdrawImageView))
        assertEquals(WithdrawActivity::class.java.name, nextActivity().component?.className)
    }
}

/** WeChat's signature, as the SDK checks it on a device where WeChat is installed. */
@Implements(className = "com.tencent.mm.opensdk.openapi.WXApiImplComm")
class WeChatSigned {
    companion object {
        @JvmStatic
        @Implementation
        fun validateAppSignature(context: Context, signatures: Array<Signature>?, checkSignature: Boolean) = true
    }
}
