/*
 * Returned from a DisposableEffect so that, when the effect leaves composition or its keys change,
 * the listener it added is removed from the player.
 */
package com.fenrivia.app.ui.torrent

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
