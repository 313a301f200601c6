/*
 * Releases the player when the disposable effect leaves composition, ignoring any exception that
 * release throws.
 */
package com.fenrivia.app.ui.link

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaser(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { player.release() }
    }
}
