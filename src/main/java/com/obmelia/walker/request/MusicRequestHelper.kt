/*
 * Runs music-quiz requests through the shared Retrofit service. It loads the current track and
 * resets a faulty one. It submits answers as a lowercase MD5 hex digest of the trimmed text, to
 * the member or visitor endpoint by login state.
 */
package com.obmelia.walker.request

import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import okhttp3.ResponseBody
import retrofit2.Callback
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object MusicRequestHelper {
    private val request: MusicRequest = RequestManager.getRetrofit().create(MusicRequest::class.java)

    fun getCurrentMusicInfo(callback: Callback<ResponseBody>) {
        request.getCurrentMusicInfo().enqueue(callback)
    }

    fun commitMusicAnswer(
        musicId: Int,
        answer: String,
        taskId: Int,
        taskType: Int,
        callback: Callback<ResponseBody>
    ) {
        // Trimming first makes " abc " and "abc" hash alike, and only the digest is passed on.
        val encodeAnswer = encode(answer.trim())
        if (UserInfoManager.isLogin) {
            request.commitMusicAnswer(musicId, encodeAnswer, taskId, taskType).enqueue(callback)
        } else {
            request.commitVisitorMusicAnswer(musicId, encodeAnswer, taskId, taskType).enqueue(callback)
        }
    }

    private fun encode(value: String): String {
        try {
            val md5: MessageDigest = MessageDigest.getInstance("MD5")
            val byteArray: ByteArray = md5.digest(value.toByteArray())
            val md5StrBuff = StringBuffer()
            for (i in byteArray.indices) {
                // Masking with 0xFF stops negative bytes from sign-extending. Values below 16 give
                // one hex digit and get a leading zero: 10 gives "0a" and -6 gives "fa". This way
                // 16 bytes always yield 32 characters.
                if (Integer.toHexString(0xFF and byteArray[i].toInt()).length == 1) {
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF and byteArray[i].toInt()))
                } else {
                    md5StrBuff.append(Integer.toHexString(0xFF and byteArray[i].toInt()))
                }
            }
            return md5StrBuff.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            // When MD5 is unavailable, an empty string is sent as the answer.
            return ""
        }
    }

    fun resetErrorMusic(musicId: Int, callback: Callback<ResponseBody>) {
        request.resetErrorMusic(musicId).enqueue(callback)
    }
}
