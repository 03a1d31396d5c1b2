/*
 * Releases its stored player when playback completes, not the player passed in.
 */
package com.obmelia.walker.modules.home

import android.media.MediaPlayer

class MediaPlayerReleaseListener constructor(private val mediaPlayer: MediaPlayer) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        mediaPlayer.release()
    }
}
