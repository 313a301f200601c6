/*
 * Play handler for a loose file. Invoking it hands the file's absolute path, together with the
 * shared player, media-source factory and state holders, to play.
 */
package com.fenrivia.app.ui.downloads

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File

internal class PlayLooseFileAction(
    private val file: File,
    private val player: ExoPlayer,
    private val mediaSourceFactory: ProgressiveMediaSource.Factory,
    private val errorState: MutableState<String?>,
    private val playFileState: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        play(player, mediaSourceFactory, errorState, playFileState, file.absolutePath)
    }
}
