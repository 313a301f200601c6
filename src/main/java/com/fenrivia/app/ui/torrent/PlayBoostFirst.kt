/*
 * Suspending wrapper that requests a TorrentEngine play boost; it must be called from a coroutine.
 */
package com.fenrivia.app.ui.torrent

import com.fenrivia.app.data.torrent.TorrentEngine

/** 请求播放加速（第一处） */
suspend fun playBoostFirst() {
    TorrentEngine.requestPlayBoost()
}
