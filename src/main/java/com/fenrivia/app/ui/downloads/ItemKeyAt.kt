/*
 * Turns a per-record key function into an index-based one; index must lie within items.
 */
package com.fenrivia.app.ui.downloads

import com.fenrivia.app.data.torrent.TorrentDownloadRecord

class ItemKeyAt(
    private val key: (TorrentDownloadRecord) -> Any,
    private val items: List<TorrentDownloadRecord>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
