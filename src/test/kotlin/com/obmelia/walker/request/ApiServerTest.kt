package com.obmelia.walker.request

import com.obmelia.walker.TestHost
import com.obmelia.walker.UserInfoManager
import com.prinotec.cnframework.HBApplication
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.WalkerServer

/** The app's request helpers against the replacement API server (stubs/server); numbers as in WalkerServer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HBApplication::class)
class ApiServerTest {
    private lateinit var server: WalkerServer
    private val login get() = RequestManager.getRetrofit().create(LoginRequest::class.java)
    private val user get() = RequestManager.getRetrofit().create(UserRequest::class.java)
    private val withdraw get() = RequestManager.getRetrofit().create(WithdrawRequest::class.java)

    @Before
    fun startServer() {
        server = WalkerServer.start(TestHost.port)
        UserInfoManager.INSTANCE.setToken("")
    }

    @After
    fun stopServer() = server.stop()

    private fun code(send: (BaseCallback) -> Unit) = TestHost.call(send).code
    private fun ok(send: (BaseCallback) -> Unit) = TestHost.call(send).also { assertEquals(it.msg, 0, it.code) }.data
    private fun obj(send: (BaseCallback) -> Unit) = ok(send) as JSONObject
    private fun arr(send: (BaseCallback) -> Unit) = ok(send) as JSONArray

    private fun fetch(type: Int, id: Int, isDouble: Int = 0, position: Int? = null, day: Int? = null, steps: Int? = null,
                      redPackage: Int = 0) = TestHost.call {
        TaskRequestHelper.getCustomTaskDoneCoins(type, id, isDouble, position, day, steps, null, redPackage, it)
    }

    private fun incr(result: ResultData): Int {
        assertEquals(result.msg, 0, result.code)
        return (result.data as JSONObject).getInt("incr_coins")
    }

    private fun coins() = obj { TaskRequestHelper.getCoinsInfo(it) }.getInt("coins")

    private fun logIn(phone: String): String {
        val sign = obj { login.getVerifyCode(phone).enqueue(it) }.getString("code_sign")
        val token = obj { login.phoneLogin(phone, server.lastSmsCode(phone), sign).enqueue(it) }.getString("token")
        UserInfoManager.INSTANCE.setToken(token)
        return token
    }

    private fun task(list: JSONArray, id: Int) = (0 until list.length()).map { list.getJSONObject(it) }.first { it.getInt("id") == id }

    @Test
    fun phoneLoginWithTheIssuedCodeGivesATokenTheAppKeeps() {
        val sign = obj { login.getVerifyCode("13800000001").enqueue(it) }.getString("code_sign")
        val code = server.lastSmsCode("13800000001")
        assertEquals(1002, code { login.phoneLogin("13800000001", if (code == "000000") "111111" else "000000", sign).enqueue(it) })
        val token = obj { login.phoneLogin("13800000001", code, sign).enqueue(it) }.getString("token")
        assertEquals(1002, code { login.phoneLogin("13800000001", code, sign).enqueue(it) }) // a code is good once
        assertEquals(1003, code { login.getVerifyCode("12345").enqueue(it) })

        UserInfoManager.INSTANCE.setToken(token)
        UserInfoManager.INSTANCE.updateUserInfo()
        TestHost.waitUntil { UserInfoManager.INSTANCE.userInfo?.phone == "13800000001" }
        assertEquals(0, code { login.checkLoginStatus().enqueue(it) })
        UserInfoManager.INSTANCE.setToken("unknown")
        assertEquals(1001, code { login.checkLoginStatus().enqueue(it) })
    }

    @Test
    fun bindingAPhoneOfAnotherAccountAsksToForceIt() {
        logIn("13800000001")
        logIn("13800000002")
        val sign = obj { login.getVerifyCode("13800000001").enqueue(it) }.getString("code_sign")
        assertEquals(8092, code { login.phoneBind("13800000001", server.lastSmsCode("13800000001"), sign).enqueue(it) })
        assertEquals(8093, code { login.forceBindPhone("13800000003").enqueue(it) })
        ok { login.forceBindPhone("13800000001").enqueue(it) }
        assertEquals("13800000001", obj { UserRequestHelper.getUserInfo(it) }.getString("phone"))
        UserInfoManager.INSTANCE.setToken("")
        assertEquals(1001, code { login.forceBindPhone("13800000001").enqueue(it) })
    }

    @Test
    fun checkInOncePerDayThroughTheSevenDayCycle() {
        val list = obj { TaskRequestHelper.getCheckList(it) }
        assertEquals(7, list.getJSONArray("sign_info").length())
        assertEquals(1, list.getInt("current_day"))
        ok { TaskRequestHelper.check(1, 1, 1, callback = it) }
        assertEquals(2001, code { TaskRequestHelper.check(1, 1, 1, callback = it) })
        assertEquals(10, coins())
        assertEquals(10, incr(fetch(1, 1, isDouble = 1, day = 1)))
        assertEquals(2003, fetch(1, 1, isDouble = 1, day = 1).code)

        server.advance(86400)
        val next = obj { TaskRequestHelper.getCheckList(it) }
        assertEquals(listOf(2, 1), listOf(next.getInt("current_day"), next.getInt("sign_days")))
        assertEquals(2002, code { TaskRequestHelper.check(1, 1, 1, callback = it) })
        ok { TaskRequestHelper.check(1, 1, 2, callback = it) }
        server.advance(2 * 86400)
        assertEquals(1, obj { TaskRequestHelper.getCheckList(it) }.getInt("current_day"))
    }

    @Test
    fun sportTaskRunsItsTimeThenPaysWithOneDoubling() {
        assertEquals(0, task(arr { TaskRequestHelper.getSportTaskList(it) }, 21).getInt("status"))
        ok { TaskRequestHelper.taskDone(2, 21, 1, it) }
        val running = task(arr { TaskRequestHelper.getSportTaskList(it) }, 21)
        assertEquals(listOf(1, 1800), listOf(running.getInt("status"), running.getInt("seconds")))
        assertEquals(3001, code { TaskRequestHelper.taskDone(2, 21, 1, it) })
        assertEquals(3002, fetch(2, 21).code)

        server.advance(1800)
        assertEquals(2, task(arr { TaskRequestHelper.getSportTaskList(it) }, 21).getInt("status"))
        assertEquals(60, incr(fetch(2, 21)))
        assertEquals(60, incr(fetch(2, 21, isDouble = 1)))
        assertEquals(3002, fetch(2, 21, isDouble = 1).code)
        assertEquals(120, coins())
        val after = task(arr { TaskRequestHelper.getSportTaskList(it) }, 21)
        assertEquals(listOf(0, 1), listOf(after.getInt("status"), after.getInt("done_count")))
    }

    @Test
    fun taskListFollowsBindingsAndInvitationCodes() {
        logIn("13800000001")
        val inviterCode = obj { UserRequestHelper.getUserInfo(it) }.getString("invitation_code")
        assertEquals(6002, code { user.sendInviteCode(19, 3, inviterCode).enqueue(it) })
        val inviter = UserInfoManager.INSTANCE.token
        logIn("13800000002")
        assertEquals(0, task(arr { TaskRequestHelper.getTaskList(it) }, 18).getInt("status"))
        ok { login.weixinBind("wechat-auth-code").enqueue(it) }
        assertEquals(2, task(arr { TaskRequestHelper.getTaskList(it) }, 18).getInt("status"))
        assertEquals(500, incr(fetch(3, 18)))
        assertEquals(3, task(arr { TaskRequestHelper.getTaskList(it) }, 18).getInt("status"))
        assertEquals(3002, fetch(3, 18).code)

        assertEquals(6001, code { user.sendInviteCode(19, 3, "NOSUCH").enqueue(it) })
        ok { user.sendInviteCode(19, 3, inviterCode.lowercase()).enqueue(it) }
        assertEquals(6003, code { user.sendInviteCode(19, 3, inviterCode).enqueue(it) })
        assertEquals(2, task(arr { TaskRequestHelper.getTaskList(it) }, 19).getInt("status"))
        UserInfoManager.INSTANCE.setToken(inviter)
        assertEquals(1000, incr(fetch(3, 16)))
    }

    @Test
    fun randomCoinsAndStepsPayWhatTheServerHolds() {
        val bubbles = obj { TaskRequestHelper.getRandomCoinsInfo(it) }
        assertEquals(20, bubbles.getJSONObject("config").getInt("leftTimes"))
        val second = bubbles.getJSONArray("list").getJSONObject(1)
        assertEquals(listOf(1, 0), listOf(second.getInt("position"), second.getInt("status")))
        assertEquals(second.getInt("coins"), incr(fetch(8, 4, position = 1)))
        assertEquals(3003, fetch(8, 4, position = 1).code)
        val after = obj { TaskRequestHelper.getRandomCoinsInfo(it) }
        assertEquals(2, after.getJSONArray("list").getJSONObject(1).getInt("status"))
        assertEquals(19, after.getJSONObject("config").getInt("leftTimes"))

        assertEquals(100, incr(fetch(7, 3, steps = 2000)))
        assertEquals(3004, fetch(7, 3, steps = 19000).code)
    }

    @Test
    fun newUserRedPacketAndBreakthroughArePaidOnce() {
        assertEquals(0, obj { TaskRequestHelper.isRedPackageFetched(it) }.getInt("isFetched"))
        assertEquals(3000, incr(fetch(4, 2)))
        assertEquals(1, obj { TaskRequestHelper.isRedPackageFetched(it) }.getInt("isFetched"))
        assertEquals(3006, fetch(4, 2).code)

        val points = arr { TaskRequestHelper.getBreakthroughList(it) }
        assertEquals(listOf(1, 2), listOf(points.getJSONObject(0).getInt("status"), points.getJSONObject(1).getInt("status")))
        assertEquals(points.getJSONObject(0).getInt("coins"), incr(fetch(2, 26)))
        assertEquals(3002, fetch(2, 26).code)
        server.advance(600)
        val later = arr { TaskRequestHelper.getBreakthroughList(it) }
        assertEquals(listOf(0, 1), listOf(later.getJSONObject(0).getInt("status"), later.getJSONObject(1).getInt("status")))
    }

    @Test
    fun wrongMusicAnswerIsNotPaidAndCanBeRevived() {
        val first = obj { MusicRequestHelper.getCurrentMusicInfo(it) }.getJSONObject("music")
        val options = first.getJSONArray("answerList")
        val wrong = (0 until options.length()).map { options.getString(it) }.first { it != "海边的风" } // seed.json's answer
        val answer = obj { MusicRequestHelper.commitMusicAnswer(first.getInt("id"), wrong, 10, 9, it) }
        assertEquals(listOf(0, 0, 0), listOf(answer.getInt("isRight"), answer.getInt("coins"), coins()))
        assertEquals(2, obj { MusicRequestHelper.getCurrentMusicInfo(it) }.getInt("pointNum"))
        ok { MusicRequestHelper.resetErrorMusic(first.getInt("id"), it) }
        assertEquals(4002, code { MusicRequestHelper.resetErrorMusic(first.getInt("id"), it) })

        val again = obj { MusicRequestHelper.getCurrentMusicInfo(it) }
        assertEquals(first.getInt("id"), again.getJSONObject("music").getInt("id"))
        val right = obj { MusicRequestHelper.commitMusicAnswer(first.getInt("id"), " 海边的风 ", 10, 9, it) }
        assertEquals(listOf(1, 30, 30), listOf(right.getInt("isRight"), right.getInt("coins"), coins()))
        assertEquals(4001, code { MusicRequestHelper.commitMusicAnswer(first.getInt("id"), "海边的风", 10, 9, it) })
        assertEquals(4003, fetch(9, 10, isDouble = 1, redPackage = 1).code)
    }

    @Test
    fun matchSignUpIsSettledByTheStepsOfTheMatchDay() {
        assertEquals(1001, code { MatchRequestHelper.joinMatch(1, it) })
        logIn("13800000001")
        assertEquals(0, obj { MatchRequestHelper.getMatchInfo(it) }.getInt("status"))
        assertEquals(7001, code { MatchRequestHelper.joinMatch(3, it) })
        assertEquals(10, obj { MatchRequestHelper.joinMatch(1, it) }.getInt("incr_coins"))
        val joined = obj { MatchRequestHelper.getMatchInfo(it) }
        assertEquals(listOf(1, 1, 1), listOf(joined.getInt("status"), joined.getInt("type"), joined.getInt("userCount")))
        assertEquals(7002, code { MatchRequestHelper.joinMatch(2, it) })

        server.advance(86400)
        assertEquals(2, obj { MatchRequestHelper.getMatchInfo(it) }.getInt("status"))
        ok { MatchRequestHelper.reportSteps(1200, it) }
        assertEquals(3, obj { MatchRequestHelper.getMatchInfo(it) }.getInt("status"))
        assertEquals(7003, code { MatchRequestHelper.fetchChallengeCoins(it) })
        server.advance(86400)
        assertEquals(4, obj { MatchRequestHelper.getMatchInfo(it) }.getInt("status"))
        assertEquals(200, obj { MatchRequestHelper.fetchChallengeCoins(it) }.getInt("incr_coins"))
        assertEquals(5, obj { MatchRequestHelper.getMatchInfo(it) }.getInt("status"))
        val records = obj { MatchRequestHelper.getMatchRecordList(it) }
        assertEquals(listOf(1, 200, 1200), listOf(records.getJSONArray("list").length(), records.getInt("totalCoinCount"), records.getInt("mostHighSteps")))
    }

    @Test
    fun luckDrawSpendsChancesAndPaysTheDrawnPrize() {
        val info = obj { LuckDrawRequestHelper.getLuckDrawInfo(it) }
        assertEquals(listOf(8, 3), listOf(info.getJSONArray("list").length(), info.getInt("leftTimes")))
        val prize = obj { LuckDrawRequestHelper.getLuckDrawReward(it) }
        val paid = fetch(prize.getInt("taskType"), prize.getInt("taskId")).data as JSONObject
        assertEquals(prize.getInt("coins"), paid.getInt("incr_coins"))
        assertEquals(prize.getString("fragment"), paid.getString("fragment"))
        assertEquals(3002, fetch(prize.getInt("taskType"), prize.getInt("taskId")).code)
        assertEquals(1, arr { LuckDrawRequestHelper.getLuckDrawWinnerInfo(it) }.length())

        repeat(2) { ok { LuckDrawRequestHelper.getLuckDrawReward(it) } }
        assertEquals(5001, code { LuckDrawRequestHelper.getLuckDrawReward(it) })
        assertEquals(1, obj { LuckDrawRequestHelper.luckDrawWatchVideo(it) }.getInt("leftTimes"))
        ok { LuckDrawRequestHelper.getLuckDrawReward(it) }
    }

    @Test
    fun newsComesInPages() {
        val first = obj { NewsRequestHelper.INSTANCE.getNewsList(1, it) }
        assertEquals(listOf(2, 3), listOf(first.getInt("totalPage"), first.getJSONArray("list").length()))
        assertTrue(first.getJSONArray("list").getJSONObject(0).getString("url").isNotEmpty())
        assertEquals(0, obj { NewsRequestHelper.INSTANCE.getNewsList(3, it) }.getJSONArray("list").length())
    }

    @Test
    fun withdrawalFollowsTheRulesTheAppReads() {
        assertEquals(8001, code { withdraw.withdraw("0.3").enqueue(it) })
        ok { login.weixinLogin("wechat-auth-code").enqueue(it) }.let { UserInfoManager.INSTANCE.setToken((it as JSONObject).getString("token")) }
        assertEquals(8002, code { withdraw.withdraw("0.3").enqueue(it) })
        logIn("13800000001")
        assertEquals(8003, code { withdraw.withdraw("0.3").enqueue(it) })
        ok { login.weixinBind("another-auth-code").enqueue(it) }
        assertEquals(8006, code { withdraw.withdraw("0.3").enqueue(it) })
        assertEquals(8004, code { withdraw.withdraw("0.4").enqueue(it) })

        fetch(4, 2) // the new-user red packet: 3000 coins
        ok { withdraw.withdraw("0.3").enqueue(it) }
        assertEquals(8005, code { withdraw.withdraw("1").enqueue(it) })
        val tiers = obj { WithdrawRequestHelper.getWithdrawList(it) }
        assertEquals(0, tiers.getJSONObject("money").getInt("coins"))
        assertEquals(0, tiers.getJSONArray("cash_list").getJSONObject(0).getInt("is_can_cash"))
        server.advance(86400)
        assertEquals(8004, code { withdraw.withdraw("0.3").enqueue(it) })
        assertEquals(8006, code { withdraw.withdraw("1").enqueue(it) })
        val history = arr { withdraw.getWithdrawHistory().enqueue(it) }.getJSONObject(0)
        assertEquals(listOf("0.3", 0), listOf(history.getString("payment"), history.getInt("status")))
        assertEquals(2, task(arr { TaskRequestHelper.getTaskList(it) }, 20).getInt("status"))
    }

    @Test
    fun doubleCoinsModeOpensTheInterstitialsAndDoublesRewards() {
        assertEquals(0, obj { UserRequestHelper.getDisturbInterstitialAdsConfig(it) }.getInt("close_interstitial"))
        assertEquals(1004, code { UserRequestHelper.switchDoubleCoinsMode(2, it) })
        ok { UserRequestHelper.switchDoubleCoinsMode(1, it) }
        assertEquals(50, obj { UserRequestHelper.getDisturbInterstitialAdsConfig(it) }.getInt("close_interstitial"))
        assertEquals(1, obj { UserRequestHelper.getUserInfo(it) }.getInt("is_open_ads"))
        assertEquals(6000, incr(fetch(4, 2)))
    }

    @Test
    fun feedbackIsKeptAndEmptyFeedbackRefused() {
        ok { user.feedback("计步很准").enqueue(it) }
        assertTrue(server.feedback().single().endsWith(": 计步很准"))
        assertEquals(6004, code { user.feedback("  ").enqueue(it) })
    }

    @Test
    fun unsignedRequestsAreRefused() {
        val body = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${TestHost.port}/api/news/list?page=1").build())
            .execute().body!!.string()
        assertEquals(1000, JSONObject(body).getInt("code"))
    }
}
