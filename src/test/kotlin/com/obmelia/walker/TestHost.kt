package com.obmelia.walker

import android.os.Looper
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import org.robolectric.Shadows.shadowOf
import okhttp3.OkHttpClient
import java.net.ServerSocket

/**
 * What a device gives the app and the JVM doesn't: Retrofit finds the Android platform (by the VM's name)
 * and so delivers callbacks on the main thread, as the app's screens expect. The API base URL points at
 * one port on 127.0.0.1 for the whole run (RequestManager keeps its first Retrofit): each test binds its
 * server to that port and stops it afterwards.
 */
object TestHost {
    val port: Int = ServerSocket(0).use { it.localPort }

    init {
        System.setProperty("walker.api.url", "http://127.0.0.1:$port")
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform")
        } finally {
            System.setProperty("java.vm.name", vm)
        }
    }

    /**
     * Runs the main looper until [done] holds, then until the app is settled: no request in flight and
     * their callbacks run (a screen fed by several requests is then seen whole).
     */
    fun waitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val requests = (RequestManager.getRetrofit().callFactory() as OkHttpClient).dispatcher
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            quiet = if (requests.runningCallsCount() == 0) quiet + 1 else 0
            Thread.sleep(5)
        }
    }

    /** Sends one request of the app's request layer and gives its answer. */
    fun call(send: (BaseCallback) -> Unit): ResultData {
        Thread.sleep(11) // RequestManager cancels the same URL again within 10 ms, the app's requests too
        var result: ResultData? = null
        var failed = false
        send(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) { result = resultData }
            override fun onResponseFailed() { failed = true }
        })
        waitUntil { result != null || failed }
        Thread.sleep(11)
        return result ?: throw AssertionError("request failed")
    }
}
