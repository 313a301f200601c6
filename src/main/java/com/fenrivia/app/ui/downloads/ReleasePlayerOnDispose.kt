/*
 * Dispose result that releases the player; runCatching swallows any exception from release.
 */
package com.fenrivia.app.ui.downloads

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ReleasePlayerOnDispose(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        runCatching { player.release() }
    }
}
