/*
 * Starts downloading the chosen file's index. The current tab decides between the engine's magnet
 * entry point and its plain torrent entry point. The engine returns the File.
 */
package com.fenrivia.app.ui.torrent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenrivia.app.data.torrent.TorrentEngine
import com.fenrivia.app.data.torrent.TorrentFileItem
import java.io.File

internal suspend fun startPlayDownload(
    context: Context,
    bytes: ByteArray,
    file: TorrentFileItem,
    tabIndex: MutableIntState,
    magnetInput: MutableState<String>
): File {
    val selIdx = file.index
    // Tab 1 is the magnet tab; other tabs use the torrent file directly
    return if (getTabIndex(tabIndex) == 1) {
        val magnet = getMagnetInput(magnetInput)
        // The magnet entry point receives both the torrent bytes and the magnet text, along with
        // the same file index.
        TorrentEngine.startMagnetDownload(context, bytes, selIdx, magnet)
    } else {
        TorrentEngine.startDownload(context, bytes, selIdx)
    }
}
