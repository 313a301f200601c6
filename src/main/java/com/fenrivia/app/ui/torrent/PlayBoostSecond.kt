/*
 * Makes the same TorrentEngine.requestPlayBoost call as playBoostFirst, through a separate
 * suspending entry point.
 */
package com.fenrivia.app.ui.torrent

import com.fenrivia.app.data.torrent.TorrentEngine

/** 请求播放加速（第二处） */
suspend fun playBoostSecond() {
    TorrentEngine.requestPlayBoost()
}
