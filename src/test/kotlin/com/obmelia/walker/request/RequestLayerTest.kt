/*
 * Robolectric tests of the request layer against a local HttpServer started before each test and
 * stopped after it. Each test sets status and answer before making a call, and reply serves them
 * while recording every exchange in received. newsListOutcome sends the news-list call and blocks
 * until one of its callbacks runs. From this the tests check decryption of the data field,
 * non-zero codes, the cases that fail, the common signed parameters, Authorization only with a
 * token, and multipart bodies.
 */
package com.obmelia.walker.request

import android.os.Looper
import com.obmelia.walker.TestHost
import com.obmelia.walker.UserInfoManager
import com.prinotec.cnframework.HBApplication
import com.prinotec.nativeutils.HBNativeUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.InetSocketAddress
import java.net.URLDecoder

/** The request layer against a local HTTP server that answers what each test sets and records what it gets. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HBApplication::class)
class RequestLayerTest {
    /**
     * One recorded exchange. For a POST, params come from the form body; for other methods, they
     * come from the query string.
     */
    private class Received(val method: String, val path: String, val params: Map<String, String>, val authorization: String?, val body: String)

    private lateinit var server: HttpServer
    private var status = 200
    private var answer = ""
    private val received = mutableListOf<Received>()

    @Before
    fun startServer() {
        // Listens on loopback at TestHost.port, the port the multipart test also builds its URL
        // from. A backlog of 0 makes HttpServer use the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", TestHost.port), 0)
        // One context at "/" catches every path, so any request reaches reply.
        server.createContext("/") { exchange -> reply(exchange) }
        server.start()
        // Clears the token so that each test starts with visitor requests that have no
        // Authorization header.
        UserInfoManager.INSTANCE.setToken("")
    }

    @After
    fun stopServer() = server.stop(0)

    private fun reply(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = exchange.requestURI.rawQuery ?: ""
        // Empty segments are dropped, so an empty body gives no params. Each pair splits at its
        // first "=": "sign=ab%3D" gives sign → "ab=". A segment without "=" gives itself as both
        // key and value.
        val params = (if (exchange.requestMethod == "POST") body else query).split("&").filter { it.isNotEmpty() }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        // reply runs on the server's thread while the test thread reads the list.
        synchronized(received) {
            received += Received(exchange.requestMethod, exchange.requestURI.path, params, exchange.requestHeaders.getFirst("Authorization"), body)
        }
        val bytes = answer.toByteArray()
        // A length of -1 sends no body at all, which is the first failing case in
        // emptyOrMalformedBodiesAndHttpErrorsFail.
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        // Closing the body stream ends the exchange.
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Sends the news-list call and gives what reached the callback: a ResultData, or "failed". */
    private fun newsListOutcome(): Any {
        var outcome: Any? = null
        Thread.sleep(11) // RequestManager cancels the same URL again within 10 ms
        NewsRequestHelper.INSTANCE.getNewsList(1, object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // Also checks that success is delivered on the main looper.
                assertTrue(Looper.myLooper() == Looper.getMainLooper())
                outcome = resultData
            }

            override fun onResponseFailed() {
                outcome = "failed"
            }
        })
        // Blocks until either callback has set outcome.
        TestHost.waitUntil { outcome != null }
        return outcome!!
    }

    @Test
    fun encryptedDataReachesTheCallbackAsJson() {
        // The data field carries an encrypted JSON string, and the callback gets it decrypted and
        // parsed as a JSONObject.
        answer = """{"code":0,"msg":"ok","data":"${EncryptUtil.encrypt("""{"page":1,"title":"步行"}""")}"}"""
        val objectResult = newsListOutcome() as ResultData
        assertEquals(0, objectResult.code)
        assertEquals("步行", (objectResult.data as JSONObject).getString("title"))

        answer = """{"code":0,"msg":"ok","data":"${EncryptUtil.encrypt("""[{"id":7}]""")}"}"""
        // Decrypted array data arrives as a JSONArray.
        assertEquals(7, ((newsListOutcome() as ResultData).data as JSONArray).getJSONObject(0).getInt("id"))
    }

    @Test
    fun nonZeroCodeCarriesTheMessageAndEmptyData() {
        answer = """{"code":8001,"msg":"金币不足","data":""}"""
        val result = newsListOutcome() as ResultData
        assertEquals(8001, result.code)
        assertEquals("金币不足", result.msg)
        // With a non-zero code, the empty data string reaches the callback as an empty JSONObject.
        assertEquals(0, (result.data as JSONObject).length())
    }

    @Test
    fun emptyOrMalformedBodiesAndHttpErrorsFail() {
        // In order, the four failing cases are: no body, a body that is not JSON, data that does
        // not decrypt, and HTTP 500 with an otherwise valid body.
        answer = ""
        assertEquals("failed", newsListOutcome())
        answer = "<html>"
        assertEquals("failed", newsListOutcome())
        answer = """{"code":0,"msg":"ok","data":"not encrypted"}"""
        assertEquals("failed", newsListOutcome())
        status = 500
        answer = """{"code":0,"msg":"ok","data":""}"""
        assertEquals("failed", newsListOutcome())
    }

    private fun assertSigned(request: Received) {
        // The sign must match the native encoding of exactly these six parameters, taken as the
        // request carried them.
        val common = listOf("os", "version", "app_id", "channel_id", "device_id", "timestamp")
        assertEquals("000", request.params["channel_id"])
        assertTrue(request.params["device_id"]!!.isNotEmpty())
        val signed = common.associateWith { request.params.getValue(it) }
        assertEquals(HBNativeUtils.getEncodeRequestString(signed, HBApplication.context), request.params["sign"])
        // imei goes out empty, while imei_device_id must be filled.
        assertEquals("", request.params["imei"])
        assertTrue(request.params["imei_device_id"]!!.isNotEmpty())
    }

    @Test
    fun everyRequestCarriesTheCommonParametersAndSignButAuthorizationOnlyWithAToken() {
        answer = """{"code":0,"msg":"ok","data":""}"""
        newsListOutcome()
        val get = received.last()
        assertEquals("GET" to "/api/news/list", get.method to get.path)
        assertEquals("1", get.params["page"])
        assertSigned(get)
        assertNull(get.authorization)

        var done = false
        val callback = object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) { done = true }
            override fun onResponseFailed() { done = true }
        }
        // Without a token, task completion goes to the visitor path.
        TaskRequestHelper.taskDone(3, 12, 1, callback)
        TestHost.waitUntil { done }
        val visitorPost = received.last()
        assertEquals("POST" to "/api/taskVisitor/done", visitorPost.method to visitorPost.path)
        assertEquals(listOf("3", "12", "1"), listOf("task_type", "task_id", "is_sport").map { visitorPost.params[it] })
        assertSigned(visitorPost)
        assertNull(visitorPost.authorization)

        // With a token, the same call goes to the user path and carries a Bearer header.
        UserInfoManager.INSTANCE.setToken("t0k3n")
        done = false
        // Waits for the same reason as in newsListOutcome, since the URL may repeat within 10 ms.
        Thread.sleep(11)
        TaskRequestHelper.taskDone(3, 12, 1, callback)
        TestHost.waitUntil { done }
        val userPost = received.last()
        assertEquals("/api/task/done", userPost.path)
        assertSigned(userPost)
        assertEquals("Bearer t0k3n", userPost.authorization)
        // No recorded request went out without a sign.
        assertFalse(received.any { it.params["sign"].isNullOrEmpty() })
    }

    @Test
    fun aMultipartPostKeepsEveryPartNextToTheAddedOnes() {
        answer = """{"code":0,"msg":"ok","data":""}"""
        // Sent through the OkHttpClient behind Retrofit rather than through a service method. The
        // sign and timestamp parts found in the body were therefore added by that client. execute
        // is synchronous, and close releases the response.
        val parts = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("id", "7").addFormDataPart("answer", "a1").build()
        (RequestManager.getRetrofit().callFactory() as OkHttpClient)
            .newCall(Request.Builder().url("http://127.0.0.1:${TestHost.port}/api/music/commit").post(parts).build()).execute().close()
        val body = received.last().body
        // The body is the failure message. Both original parts must survive next to the added
        // ones.
        assertTrue(body, listOf("id", "answer", "sign", "timestamp").all { body.contains("name=\"$it\"") })
    }
}
