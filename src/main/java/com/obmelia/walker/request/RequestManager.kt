/*
 * Builds and caches the one Retrofit instance the request helpers share. Its OkHttp interceptors
 * run in the order they are added. The first copies the base fields, adds a timestamp in seconds
 * and a sign, and appends these with device identifiers to the body or query string. It also adds
 * Authorization for logged-in users. The second then cancels repeats of the same URL within 10 ms.
 */
package com.obmelia.walker.request

import android.os.Build
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.common.utils.DeviceIdUtil
import com.prinotec.cnframework.HBApplication
import com.prinotec.nativeutils.HBNativeUtils
import com.leon.channel.helper.ChannelReaderUtil
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

object RequestManager {
    private const val APP_ID = 2
    /**
     * Filled on the first getRetrofit call and returned afterwards, so the client is built once.
     */
    private var localRetrofit: Retrofit? = null

    private const val DEFAULT_TIMEOUT: Long = 60

    /**
     * Falls back to "000" when the channel reader returns null.
     */
    val channelId = ChannelReaderUtil.getChannel(HBApplication.context) ?: "000"

    /**
     * Evaluated once when the object initialises, so the device id is computed a single time.
     * Requests copy these entries and never change them.
     */
    private val requestBaseParameter = mapOf(
        "os" to Build.VERSION.SDK_INT.toString(),
        "version" to "1.0.4",
        "app_id" to APP_ID.toString(),
        "channel_id" to channelId,
        "device_id" to DeviceIdUtil.createDeviceId(HBApplication.context)
    )

    const val REQUEST_SUCCESS_CODE = 0
    const val REQUEST_SHOULD_LOGOUT = 1001

    tailrec fun print(message: String) {
        if (message.length > 2000) {
            print(message.substring(2000))
        }
    }

    fun getRetrofit(): Retrofit {
        localRetrofit?.let { return it}
        val builder =
            OkHttpClient.Builder().connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                // A fresh copy per request keeps the shared map unchanged and gives each request
                // its own timestamp.
                val requestBaseMutableParameter = HashMap<String, String>(requestBaseParameter)
                // This is seconds since the epoch: 12345678 ms becomes "12345". It is set before
                // the sign is computed, so the sign's input includes it.
                requestBaseMutableParameter["timestamp"] = (System.currentTimeMillis() / 1000).toString()
                val newBuilder: Request.Builder
                // Only POST bodies are rewritten. GET and any other method receive the fields as
                // query parameters.
                if (request.method == "POST") {
                    // A multipart body is rebuilt as FORM with its original parts first, followed
                    // by sign, the two IMEI fields and the base fields.
                    if (request.body is MultipartBody) {
                        val builderMultipart = MultipartBody.Builder()
                        builderMultipart.setType(MultipartBody.FORM)

                        (request.body as MultipartBody).parts.forEach { builderMultipart.addPart(it) }
                        // The sign is given only the base fields and timestamp, not the request's
                        // own fields.
                        builderMultipart.addFormDataPart(
                            "sign",
                            HBNativeUtils.getEncodeRequestString(
                                requestBaseMutableParameter,
                                HBApplication.context
                            )
                        )
                        builderMultipart.addFormDataPart(
                            "imei",
                            DeviceIdUtil.getIMEI(HBApplication.context)
                        )
                        builderMultipart.addFormDataPart(
                            "imei_device_id",
                            DeviceIdUtil.createImeiDeviceId(HBApplication.context)
                        )

                        for (mutableEntry in requestBaseMutableParameter) {
                            builderMultipart.addFormDataPart(
                                mutableEntry.key,
                                mutableEntry.value
                            )
                        }

                        newBuilder = request.newBuilder().post(builderMultipart.build())
                    } else {
                        // A FormBody keeps its fields, copied already encoded. Any other POST body
                        // is dropped, and the request is sent as a form holding only the added
                        // fields.
                        val builderForm = FormBody.Builder()
                        if(request.body is FormBody) {
                            val body = request.body as FormBody
                            for (index in 0 until body.size) {
                                builderForm.addEncoded(
                                    body.encodedName(index),
                                    body.encodedValue(index)
                                )
                            }
                        }
                        for (mutableEntry in requestBaseMutableParameter) {
                            builderForm.addEncoded(mutableEntry.key, mutableEntry.value)
                        }
                        builderForm.addEncoded(
                            "sign",
                            HBNativeUtils.getEncodeRequestString(
                                requestBaseMutableParameter,
                                HBApplication.context
                            )
                        )
                        builderForm.addEncoded(
                            "imei",
                            DeviceIdUtil.getIMEI(HBApplication.context)
                        )
                        builderForm.addEncoded(
                            "imei_device_id",
                            DeviceIdUtil.createImeiDeviceId(HBApplication.context)
                        )
                        newBuilder = request.newBuilder().post(builderForm.build())
                    }

                } else {
                    val urlBuilder = request.url.newBuilder()
                    for (mutableEntry in requestBaseMutableParameter) {
                        urlBuilder.addQueryParameter(mutableEntry.key, mutableEntry.value)
                    }
                    urlBuilder.addQueryParameter(
                        "sign",
                        HBNativeUtils.getEncodeRequestString(
                            requestBaseMutableParameter,
                            HBApplication.context
                        )
                    )
                    urlBuilder.addQueryParameter(
                        "imei",
                        DeviceIdUtil.getIMEI(HBApplication.context)
                    )
                    urlBuilder.addQueryParameter(
                        "imei_device_id",
                        DeviceIdUtil.createImeiDeviceId(HBApplication.context)
                    )

                    newBuilder = request.newBuilder().url(urlBuilder.build())
                }
                // addHeader changes newBuilder in place, so the header reaches the request built
                // below. Visitors go out without it.
                if (UserInfoManager.isLogin) {
                    newBuilder.addHeader("Authorization", UserInfoManager.authorization).build()
                }
                return chain.proceed(newBuilder.build())
            }
        })
        // 禁止重复访问
        builder.addInterceptor(object : Interceptor {
            // Keyed by the full URL as rewritten by the first interceptor. GET query strings
            // therefore include the timestamp, while POST fields are not part of the key.
            val requestTimes = LinkedHashMap<String, Long>()
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()

                val currentTimes = requestTimes[request.url.toString()] ?: 0L
                // A request whose URL was let through under 10 ms earlier has its call cancelled.
                // Its time is not recorded, so the window counts from the last request allowed.
                if(System.currentTimeMillis() - currentTimes < 10) {
                    chain.call().cancel()
                }else{
                    requestTimes[request.url.toString()] = System.currentTimeMillis()
                }

                return chain.proceed(request)
            }
        })

        val retrofitBuilder = Retrofit.Builder()

        // Uses the walker.api.url system property when set, otherwise the built-in default.
        retrofitBuilder.baseUrl(System.getProperty("walker.api.url") ?: "https://api.example")

        retrofitBuilder.client(builder.build())

        return retrofitBuilder.build().also { localRetrofit = it }
    }
}
