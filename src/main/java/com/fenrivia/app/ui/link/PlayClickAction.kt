/*
 * Click handler for one download record that plays its stored path through the given player and
 * media source factory, or reports an error.
 */
package com.fenrivia.app.ui.link

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.fenrivia.app.data.link.LinkDownloadRecord
import java.io.File

internal class PlayClickAction(
    val rec: LinkDownloadRecord,
    val player: ExoPlayer,
    val mediaFactory: ProgressiveMediaSource.Factory,
    val error: MutableState<String?>,
    val playFile: MutableState<File?>,
    val status: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Whitespace-only paths count as blank. Any other path goes to play without checking that
        // the file exists.
        if (!rec.filePath.isBlank()) {
            play(player, mediaFactory, error, playFile, status, rec.filePath)
        } else {
            setError(error, "文件未就绪，请先下载")
        }
    }
}
