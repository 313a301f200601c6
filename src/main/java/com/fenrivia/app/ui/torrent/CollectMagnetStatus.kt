/*
 * Turns the engine's magnet status messages into Compose state. Every message first becomes the
 * status hint. Certain texts then switch the loading flag on or off, or swap in a fixed hint.
 */
package com.fenrivia.app.ui.torrent

import androidx.compose.runtime.MutableState
import com.fenrivia.app.data.torrent.TorrentEngine

internal suspend fun collectMagnetStatus(loading: MutableState<Boolean>, statusHint: MutableState<String>) {
    // This suspends until the flow completes or the caller is cancelled. No branch ends the
    // collection.
    TorrentEngine.magnetStatus.collect { msg ->
        setStatusHint(statusHint, msg)
        when {
            // This branch is checked first, but it skips messages that also contain the all-files
            // marker. Those fall through to the next branch, which clears loading.
            msg.contains("解析最大文件") && !msg.contains("全部文件") -> { setLoading(loading, true); setStatusHint(statusHint, "磁力下载中...") }
            msg.contains("全部文件：") -> { setLoading(loading, false); setStatusHint(statusHint, msg) }
            msg.contains("已合并为") || msg.contains("已合并") -> { setLoading(loading, false); setStatusHint(statusHint, msg) }
            else -> Unit // 继续 collect，不退出
        }
    }
}
