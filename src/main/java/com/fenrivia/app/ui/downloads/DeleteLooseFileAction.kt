/*
 * Delete handler for a loose file; invoking it forwards the file, player and playing-file state to
 * deleteLooseFile.
 */
package com.fenrivia.app.ui.downloads

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

internal class DeleteLooseFileAction(
    private val file: File,
    private val player: ExoPlayer,
    private val playFileState: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        deleteLooseFile(player, playFileState, file)
    }
}
