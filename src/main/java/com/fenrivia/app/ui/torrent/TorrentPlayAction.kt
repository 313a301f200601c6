/*
 * Function-object wrapper whose invoke passes the player, the wrapped action, the focus manager,
 * the nullable keyboard controller and the context to runPlayAction, so it can serve as a () ->
 * Unit callback.
 */
package com.fenrivia.app.ui.torrent

import android.content.Context
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.media3.exoplayer.ExoPlayer

class TorrentPlayAction(
    private val player: ExoPlayer,
    private val action: () -> Unit,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        runPlayAction(player, action, focusManager, keyboardController, context)
    }
}
