package com.fenrivia.app.ui.torrent

import android.content.Context
import com.fenrivia.app.data.torrent.TorrentDownloadRecord
import com.fenrivia.app.data.torrent.TorrentEngine
import java.io.File

/** 恢复下载 */
suspend fun resumeDownloadFile(context: Context, rec: TorrentDownloadRecord): File =
    TorrentEngine.resumeDownload(context, rec)
