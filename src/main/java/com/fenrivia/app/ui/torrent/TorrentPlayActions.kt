/*
 * Player-side actions for the torrent screen; each one takes the screen's state holders as
 * parameters and writes them through the setters in TorrentPlayState. startPlay resets the
 * per-file state and starts the download in a coroutine. For a video already on disk, it opens the
 * file at once through openLocalFile, which the screen's polling retries and the download records
 * also use. runPlayAction and runClipboardAction first clear focus and hide the soft keyboard.
 */
package com.fenrivia.app.ui.torrent

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import com.fenrivia.app.FenriViaApp
import com.fenrivia.app.data.torrent.TorrentDownloadRecord
import com.fenrivia.app.data.torrent.TorrentEngine
import com.fenrivia.app.data.torrent.TorrentFileItem
import com.fenrivia.app.ui.downloads.formatSize
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun hideKeyboard(focusManager: FocusManager, keyboardController: SoftwareKeyboardController?, context: Context) {
    focusManager.clearFocus()
    keyboardController?.hide()
}

/**
 * Pauses before running the action, so the current playback does not keep going while the action
 * loads something else.
 */
internal fun runPlayAction(player: ExoPlayer, action: () -> Unit, focusManager: FocusManager, keyboardController: SoftwareKeyboardController?, context: Context) {
    hideKeyboard(focusManager, keyboardController, context)
    player.pause()
    action()
}

internal fun openLocalFile(
    player: ExoPlayer,
    error: MutableState<String?>,
    playFile: MutableState<File?>,
    needPlayRetry: MutableState<Boolean>,
    isPlayingOk: MutableState<Boolean>,
    extractorsFactory: DefaultExtractorsFactory,
    statusHint: MutableState<String>,
    path: String,
) {
    val file = File(path)
    // A missing path or a directory only sets the error and leaves the player and every other
    // state untouched.
    if (!file.isFile) {
        setError(error, "文件不存在：${file.name}")
        return
    }
    // Clears the error and both play flags before preparing, so flags left from an earlier attempt
    // do not count against this one.
    setError(error, null)
    setPlayFile(playFile, file)
    setNeedPlayRetry(needPlayRetry, false)
    setIsPlayingOk(isPlayingOk, false)
    // Reads the file straight from its local URI through a progressive source built with the
    // screen's shared extractors factory.
    val source = ProgressiveMediaSource.Factory(DefaultDataSource.Factory(FenriViaApp.instance), extractorsFactory)
        .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)))
    player.setMediaSource(source)
    player.prepare()
    player.play()
    setStatusHint(statusHint, "正在播放「${file.name}」")
}

internal suspend fun continueDownload(context: Context, rec: TorrentDownloadRecord): File = resumeDownloadFile(context, rec)

internal fun startPlay(
    player: ExoPlayer,
    scope: CoroutineScope,
    torrentBytes: MutableState<ByteArray?>,
    tabIndex: MutableIntState,
    error: MutableState<String?>,
    selected: MutableState<TorrentFileItem?>,
    downloading: MutableState<Boolean>,
    wantProgressivePlay: MutableState<Boolean>,
    playFile: MutableState<File?>,
    needPlayRetry: MutableState<Boolean>,
    lastPlayTryDoneBytes: MutableState<Long>,
    isPlayingOk: MutableState<Boolean>,
    playFailCount: MutableState<Int>,
    statusHint: MutableState<String>,
    progress: MutableState<TorrentEngine.Progress?>,
    context: Context,
    magnet: MutableState<String>,
    extractorsFactory: DefaultExtractorsFactory,
    file: TorrentFileItem,
) {
    // Without loaded torrent bytes nothing is reset; the early return yields setError's Unit.
    val bytes = torrentBytes.value ?: return setError(error, "请先加载种子")
    setError(error, null)
    setSelected(selected, file)
    // All per-play state is reset before anything suspends, so the polling loop never sees the
    // previous file's play file, retry flag, fail count or done-byte mark.
    setPlayFile(playFile, null)
    setNeedPlayRetry(needPlayRetry, false)
    setIsPlayingOk(isPlayingOk, false)
    setPlayFailCount(playFailCount, 0)
    lastPlayTryDoneBytes.value = 0L
    // Only video files are played while they download; other files just download.
    setWantProgressivePlay(wantProgressivePlay, file.isVideo)
    // Stops and clears the player so the previous file does not keep playing while the new one is
    // prepared.
    player.stop()
    player.clearMediaItems()
    setStatusHint(statusHint, "正在准备「${file.path}」…")
    scope.launch {
        try {
            // A throw anywhere in this block lands in the catch, which leaves downloading and
            // progressive play false and shows the message or a fallback.
            val target = startPlayDownload(context, bytes, file, tabIndex, magnet)
            setPlayFile(playFile, target)
            setProgress(progress, TorrentEngine.snapshot())
            setDownloading(downloading, true)
            setStatusHint(statusHint, if (file.isVideo) "边下边播：正在缓冲…" else "正在下载 · 完成后进「我的下载」")
            // Opens at once when the target is already a file. lastPlayTryDoneBytes stays 0 here,
            // so the polling loop may open the file again on its first tick with done bytes unless
            // playback already reports ok.
            if (file.isVideo && target.isFile) {
                openLocalFile(player, error, playFile, needPlayRetry, isPlayingOk, extractorsFactory, statusHint, target.path)
            }
            playBoostFirst()
        } catch (e: Throwable) {
            setDownloading(downloading, false)
            setWantProgressivePlay(wantProgressivePlay, false)
            setError(error, e.message ?: "开始下载失败")
        }
    }
}

/**
 * Widens the rate to Long for formatSize and appends a per-second suffix.
 */
internal fun formatSpeed(bytesPerSecond: Int): String = formatSize(bytesPerSecond.toLong()) + "/s"

/** Takes a local file path from the clipboard as the file to play, asking for a retry. */
internal fun runClipboardAction(
    clipboardManager: ClipboardManager,
    errorState: MutableState<String>,
    fileState: MutableState<File?>,
    retryState: MutableState<Boolean>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    context: Context,
) {
    hideKeyboard(focusManager, keyboardController, context)
    // A null or blank clipboard gives File(""), which is not a file, so it takes the error branch.
    val file = File(clipboardManager.getText()?.text?.trim().orEmpty())
    // An empty string, not null, marks success in this holder.
    errorState.value = if (file.isFile) "" else "剪贴板内容不是本地文件"
    if (file.isFile) {
        fileState.value = file
        retryState.value = true
    }
}
