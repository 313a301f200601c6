/*
 * Resumes a stored torrent download as a no-argument callback. On invoke it skips records that are
 * finished or active. Otherwise, in the given scope, it clears the playback UI state, stops the
 * player and resumes the download on the IO dispatcher. It then sets a status hint from the
 * engine's progress snapshot. Any failure other than cancellation resets the downloading and
 * progressive-play flags and shows the error message.
 */
package com.fenrivia.app.ui.torrent

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.fenrivia.app.data.torrent.TorrentDownloadRecord
import com.fenrivia.app.data.torrent.TorrentEngine
import com.fenrivia.app.data.torrent.TorrentFileItem
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ContinueDownloadAction(
    private val rec: TorrentDownloadRecord,
    private val scope: CoroutineScope,
    private val player: ExoPlayer,
    private val errorState: MutableState<String?>,
    private val wantProgressivePlayState: MutableState<Boolean>,
    private val playFileState: MutableState<File?>,
    private val selectedState: MutableState<TorrentFileItem?>,
    private val needPlayRetryState: MutableState<Boolean>,
    private val isPlayingOkState: MutableState<Boolean>,
    private val statusHintState: MutableState<String>,
    private val context: Context,
    private val downloadingState: MutableState<Boolean>,
    private val progressState: MutableState<TorrentEngine.Progress?>,
) : () -> Unit {
    override fun invoke() {
        // A finished record or one already active is never resumed again.
        if (rec.isFinished || rec.isActive) return
        scope.launch {
            try {
                setError(errorState, null)
                setWantProgressivePlay(wantProgressivePlayState, false)
                setPlayFile(playFileState, null)
                setSelected(selectedState, null)
                setNeedPlayRetry(needPlayRetryState, false)
                setIsPlayingOk(isPlayingOkState, false)
                // Errors from stopping the player are ignored, so a player in a bad state cannot
                // block the resume.
                try {
                    player.stop()
                    player.clearMediaItems()
                } catch (_: Throwable) {
                }

                setStatusHint(statusHintState, "正在继续下载「${rec.fileName}」…")
                withContext(Dispatchers.IO) {
                    continueDownload(context, rec)
                }
                setDownloading(downloadingState, true)
                // Progress comes from a snapshot taken right after the resume, so a torrent whose
                // data is already complete is reported as finished at once.
                setProgress(progressState, TorrentEngine.snapshot())

                val p = getProgress(progressState)
                if (p != null && p.isFinished) {
                    setStatusHint(statusHintState, "已下载完成")
                } else {
                    // With no snapshot the rate falls back to 0.
                    val rate = p?.downloadRate ?: 0
                    setStatusHint(statusHintState, "已继续下载 · ${formatSpeed(rate)} · 完成后进「我的下载」")
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine ends normally and is not shown as a
                // download error.
                if (e is CancellationException) throw e
                setDownloading(downloadingState, false)
                setWantProgressivePlay(wantProgressivePlayState, false)
                setError(errorState, e.message ?: "继续下载失败")
                setStatusHint(statusHintState, null)
            }
        }
    }
}
