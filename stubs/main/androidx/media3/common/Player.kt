// Stand-in for androidx.media3 (the player is a device and renderer, not rebuilt here): only the
// members the app calls. See exoplayer/ExoPlayer.kt for how it "plays".
package androidx.media3.common

import android.net.Uri

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
    }
}

class PlaybackException(message: String?) : Exception(message)

class MediaItem private constructor(val uri: Uri) {
    companion object {
        fun fromUri(uri: String): MediaItem = MediaItem(Uri.parse(uri))
        fun fromUri(uri: Uri): MediaItem = MediaItem(uri)
    }
}
