/*
 * Releases the given player when the enclosing disposable effect is disposed, ignoring anything
 * release throws.
 */
package com.fenrivia.app.ui.torrent

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * 离开页时释放 ExoPlayer。
 */
class ReleasePlayerOnDispose(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        try { player.release() } catch (_: Throwable) {}
    }
}
