/*
 * Renders one loose-file row of a lazy list by index. It looks the file up, builds a subtitle from
 * the file's current on-disk size, and attaches play and delete handlers that share the player and
 * the error and playing-file states.
 */
package com.fenrivia.app.ui.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File

class FileItemContent(
    private val items: List<File>,
    private val player: ExoPlayer,
    private val mediaSourceFactory: ProgressiveMediaSource.Factory,
    private val errorState: MutableState<String?>,
    private val playFileState: MutableState<File?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val file = items[index]
        DownloadItem(
            title = file.name,
            subtitle = "本地文件 · ${formatSize(file.length())}",
            onPlay = remember(player, mediaSourceFactory, file) {
                // Handlers are remembered only by player, factory and file, so a new errorState or
                // playFileState instance alone does not rebuild them.
                PlayLooseFileAction(file, player, mediaSourceFactory, errorState, playFileState)
            },
            onDelete = remember(player, file) { DeleteLooseFileAction(file, player, playFileState) }
        )
    }
}
