/*
 * Renders one file row of a parsed torrent in a lazy list and wires its activation to a
 * PlayFileAction. On each composition it reads the current selection and loading state to decide
 * how the row is highlighted and whether it is enabled. The remembered action shares the
 * MutableState holders passed to the constructor, so a tap can update selection, tab, progress,
 * error and playback fields that the rest of the screen observes. The items list must be the same
 * list that sets the lazy list's item count, because rows index into it directly.
 */
package com.fenrivia.app.ui.torrent

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.DefaultExtractorsFactory
import com.fenrivia.app.data.torrent.TorrentFileItem
import kotlinx.coroutines.CoroutineScope

internal class FileItemContent(
    private val items: List<TorrentFileItem>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context,
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val extractorsFactory: DefaultExtractorsFactory,
    private val selected: MutableState<TorrentFileItem?>,
    private val loading: MutableState<Boolean>,
    private val torrentBytes: MutableState<ByteArray?>,
    private val tabIndex: MutableIntState,
    private val error: MutableState<String?>,
    private val downloading: MutableState<Boolean>,
    private val wantProgressivePlay: MutableState<Boolean>,
    private val playFile: MutableState<java.io.File?>,
    private val needPlayRetry: MutableState<Boolean>,
    private val lastPlayTryDoneBytes: MutableState<Long>,
    private val isPlayingOk: MutableState<Boolean>,
    private val playFailCount: MutableState<Int>,
    private val statusHint: MutableState<String>,
    private val progress: MutableState<com.fenrivia.app.data.torrent.TorrentEngine.Progress?>,
    private val magnetInput: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selectedFile = selected.value
        // A row accepts activation only after loading has finished and torrent bytes are present.
        // If either condition fails, FileRow receives enabled = false.
        val playbackEnabled = !loading.value && torrentBytes.value != null
        // Only these values are remember keys. The state holders are captured when the action is
        // first built, and this.scope here means the CoroutineScope field, not the LazyItemScope
        // parameter.
        val activate = remember(
            focusManager,
            keyboardController,
            context,
            item,
            player,
            this.scope,
            extractorsFactory,
        ) {
            PlayFileAction(
                item,
                focusManager,
                keyboardController,
                context,
                player,
                this.scope,
                torrentBytes,
                tabIndex,
                error,
                selected,
                downloading,
                wantProgressivePlay,
                playFile,
                needPlayRetry,
                lastPlayTryDoneBytes,
                isPlayingOk,
                playFailCount,
                statusHint,
                progress,
                magnetInput,
                extractorsFactory,
            )
        }
        FileRow(
            item = item,
            isSelected = selectedFile?.index == item.index,
            enabled = playbackEnabled,
            onActivate = activate,
        )
    }
}
