package com.obmelia.walker.modules.music

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import androidx.annotation.RawRes
import com.obmelia.walker.R
import com.obmelia.walker.modules.home.MediaPlayerReleaseListener
import com.prinotec.cnframework.analytics.reportException
import java.io.IOException

/**
 * One player for the question's song from the server, which loops until paused, released or
 * replaced by the next song; the short sounds each get a player of their own that plays once and
 * releases itself.
 */
object MusicHelper {
    private var remotePlayer: MediaPlayer? = null
    private var remoteUrl: String? = null
    private var prepared = false
    /** A start asked for before the song was ready is carried out once it is. */
    private var startWhenPrepared = false

    /** Loads the song at url, stopped; the same url again keeps the player it has. */
    fun updateRemoteMusic(context: Context, url: String) {
        if (url == remoteUrl && remotePlayer != null) {
            return
        }
        releaseRemoteMusic()
        remoteUrl = url
        val mediaPlayer = MediaPlayer()
        remotePlayer = mediaPlayer
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer.isLooping = true
        mediaPlayer.setOnPreparedListener {
            prepared = true
            if (startWhenPrepared) {
                it.start()
            }
        }
        try {
            mediaPlayer.setDataSource(context, Uri.parse(url))
            mediaPlayer.prepareAsync()
        } catch (e: IOException) {
            reportException(e)
        }
    }

    fun startRemoteMusic() {
        startWhenPrepared = true
        if (prepared) {
            remotePlayer?.start()
        }
    }

    fun pauseRemoteMusic() {
        startWhenPrepared = false
        if (prepared && remotePlayer?.isPlaying == true) {
            remotePlayer?.pause()
        }
    }

    fun releaseRemoteMusic() {
        remotePlayer?.release()
        remotePlayer = null
        remoteUrl = null
        prepared = false
        startWhenPrepared = false
    }

    fun startSelectRightMusic(context: Context) = playOnce(context, R.raw.sound_select_right)

    fun startSelectErrorMusic(context: Context) = playOnce(context, R.raw.sound_select_error)

    fun startCoinsGotMusic(context: Context) = playOnce(context, R.raw.sound_coins_get_short)

    private fun playOnce(context: Context, @RawRes sound: Int) {
        try {
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer.setDataSource(context, Uri.parse("android.resource://${context.packageName}/$sound"))
            mediaPlayer.prepare()
            mediaPlayer.setOnCompletionListener(MediaPlayerReleaseListener(mediaPlayer))
            mediaPlayer.start()
        } catch (e: IOException) {
            reportException(e)
        }
    }
}
