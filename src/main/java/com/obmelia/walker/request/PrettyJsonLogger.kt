/*
 * Reindents HTTP log lines that look like JSON, then hands them, or any other line unchanged, to
 * RequestManager.print.
 */
package com.obmelia.walker.request

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import okhttp3.logging.HttpLoggingInterceptor

class PrettyJsonLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        if (message.startsWith("{") || message.startsWith("[")) {
            try {
                val json = GsonBuilder().setPrettyPrinting().create()
                    .toJson(JsonParser.parseString(message))
                RequestManager.print(" \n$json")
            } catch (e: Exception) {
                RequestManager.print(message)
            }

            return
        }
        RequestManager.print(message)
    }
}
