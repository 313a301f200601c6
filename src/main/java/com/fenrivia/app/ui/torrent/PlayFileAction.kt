/*
 * Wraps playback of one torrent file as a no-argument callback. It hides the keyboard, returns
 * early for a non-video file with no positive size, and otherwise hands startPlay the file,
 * player, scope, extractors factory and every shared UI state holder.
 */
package com.fenrivia.app.ui.torrent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.DefaultExtractorsFactory
import com.fenrivia.app.data.torrent.TorrentEngine
import com.fenrivia.app.data.torrent.TorrentFileItem
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class PlayFileAction(
    private val file: TorrentFileItem,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context,
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val torrentBytesState: MutableState<ByteArray?>,
    private val tabIndexState: MutableIntState,
    private val errorState: MutableState<String?>,
    private val selectedState: MutableState<TorrentFileItem?>,
    private val downloadingState: MutableState<Boolean>,
    private val wantProgressivePlayState: MutableState<Boolean>,
    private val playFileState: MutableState<File?>,
    private val needPlayRetryState: MutableState<Boolean>,
    private val lastPlayTryDoneBytesState: MutableState<Long>,
    private val isPlayingOkState: MutableState<Boolean>,
    private val playFailCountState: MutableState<Int>,
    private val statusHintState: MutableState<String>,
    private val progressState: MutableState<TorrentEngine.Progress?>,
    private val magnetInputState: MutableState<String>,
    private val extractorsFactory: DefaultExtractorsFactory,
) : () -> Unit {
    override fun invoke() {
        // The keyboard is hidden before the size check, so it closes even when nothing is played.
        hideKeyboard(focusManager, keyboardController, context)
        // A video file always proceeds, even with size 0 or less, while a non-video file proceeds
        // only when its size is above 0; for example a non-video file of size 0 returns here.
        if (!file.isVideo && file.size <= 0L) return
        // The state holders are passed as references, so every write startPlay makes is seen by
        // anyone holding the same objects.
        startPlay(
            player = player,
            scope = scope,
            torrentBytes = torrentBytesState,
            tabIndex = tabIndexState,
            error = errorState,
            selected = selectedState,
            downloading = downloadingState,
            wantProgressivePlay = wantProgressivePlayState,
            playFile = playFileState,
            needPlayRetry = needPlayRetryState,
            lastPlayTryDoneBytes = lastPlayTryDoneBytesState,
            isPlayingOk = isPlayingOkState,
            playFailCount = playFailCountState,
            statusHint = statusHintState,
            progress = progressState,
            context = context,
            magnet = magnetInputState,
            extractorsFactory = extractorsFactory,
            file = file,
        )
    }
}
