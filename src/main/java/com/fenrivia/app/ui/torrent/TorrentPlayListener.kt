/*
 * Maps player events onto three shared states. An error marks playback not ok, asks for a retry,
 * adds one to the failure count and requests a play boost from the engine. Starting to play or
 * reaching STATE_READY marks playback ok and clears the retry flag.
 */
package com.fenrivia.app.ui.torrent

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.fenrivia.app.data.torrent.TorrentEngine

/**
 * ExoPlayer 播放结果监听：出错置 needPlayRetry 并累计失败次数，播放成功置 isPlayingOk。
 */
class TorrentPlayListener internal constructor(
    private val isPlayingOkState: MutableState<Boolean>,
    private val needPlayRetryState: MutableState<Boolean>,
    private val playFailCountState: MutableState<Int>,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        setIsPlayingOk(isPlayingOkState, false)
        setNeedPlayRetry(needPlayRetryState, true)
        setPlayFailCount(playFailCountState, getPlayFailCount(playFailCountState) + 1)
        try { TorrentEngine.requestPlayBoost() } catch (_: Throwable) {}
    }
    override fun onIsPlayingChanged(playing: Boolean) {
        if (playing) {
            setIsPlayingOk(isPlayingOkState, true)
            setNeedPlayRetry(needPlayRetryState, false)
            // Only actual playing resets the failure count; STATE_READY alone keeps it, so
            // failures keep adding up until playback starts.
            setPlayFailCount(playFailCountState, 0)
        }
    }
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            setIsPlayingOk(isPlayingOkState, true)
            setNeedPlayRetry(needPlayRetryState, false)
        }
    }
}
