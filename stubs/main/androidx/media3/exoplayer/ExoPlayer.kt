// Stand-in for androidx.media3's ExoPlayer (a device/renderer, not rebuilt here). It "plays" by
// opening the media URI: a readable file or an http(s) answer of 200 makes it READY, and while it
// plays its position runs with the clock from the last seekTo; anything unreadable calls
// onPlayerError. Its duration is one millisecond per byte of the media. Listeners are called on
// the thread that prepares or commands the player.
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.OutputStream
import java.net.URL

class ExoPlayer private constructor() : Player {
    class Builder(context: Context) {
        fun build(): ExoPlayer = ExoPlayer()
    }

    private val listeners = LinkedHashSet<Player.Listener>()
    private var basePositionMs = 0L
    private var playingSinceMs = 0L

    var playbackState: Int = Player.STATE_IDLE
        private set
    var playerError: PlaybackException? = null
        private set
    var duration: Long = 0L
        private set
    var playWhenReady: Boolean = false
        set(value) {
            field = value
            updatePlaying()
        }
    var isPlaying: Boolean = false
        private set

    var currentMediaItem: MediaItem? = null
        private set

    val currentPosition: Long
        get() = if (!isPlaying) basePositionMs
        else (basePositionMs + System.currentTimeMillis() - playingSinceMs).coerceAtMost(duration)

    fun addListener(listener: Player.Listener) { listeners += listener }
    fun removeListener(listener: Player.Listener) { listeners -= listener }

    fun setMediaItem(mediaItem: MediaItem) = load(mediaItem)
    fun clearMediaItems() = load(null)

    private fun load(mediaItem: MediaItem?) {
        stop()
        currentMediaItem = mediaItem
        basePositionMs = 0L
        duration = 0L
    }

    fun setMediaSource(source: ProgressiveMediaSource) = setMediaItem(source.mediaItem)

    fun prepare() {
        val uri = currentMediaItem?.uri ?: return
        playerError = null
        setState(Player.STATE_BUFFERING)
        // Reads the whole source on the calling thread; media3 prepares asynchronously on its
        // playback thread.
        duration = runCatching { URL(uri.toString()).openStream().use { it.transferTo(OutputStream.nullOutputStream()) } }.getOrElse {
            val error = PlaybackException("Source error: cannot open $uri").also { playerError = it }
            setState(Player.STATE_IDLE)
            listeners.toList().forEach { it.onPlayerError(error) }
            return
        }
        setState(Player.STATE_READY)
    }

    fun play() { playWhenReady = true }
    fun pause() { playWhenReady = false }

    fun seekTo(positionMs: Long) {
        basePositionMs = if (duration > 0) positionMs.coerceIn(0L, duration) else positionMs.coerceAtLeast(0L)
        playingSinceMs = System.currentTimeMillis()
    }

    fun stop() {
        basePositionMs = currentPosition
        setState(Player.STATE_IDLE)
    }

    fun release() {
        clearMediaItems()
        listeners.clear()
    }

    private fun setState(state: Int) {
        if (playbackState == state) return
        playbackState = state
        listeners.toList().forEach { it.onPlaybackStateChanged(state) }
        updatePlaying()
    }

    private fun updatePlaying() {
        val now = playWhenReady && playbackState == Player.STATE_READY
        if (now == isPlaying) return
        basePositionMs = currentPosition
        playingSinceMs = System.currentTimeMillis()
        isPlaying = now
        listeners.toList().forEach { it.onIsPlayingChanged(now) }
    }
}
