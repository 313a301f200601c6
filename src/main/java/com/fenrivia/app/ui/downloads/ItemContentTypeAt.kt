/*
 * Adapts a per-record content-type function to an index-based one by looking the record up in
 * items.
 */
package com.fenrivia.app.ui.downloads

import com.fenrivia.app.data.torrent.TorrentDownloadRecord

class ItemContentTypeAt(
    private val contentType: (TorrentDownloadRecord) -> Any?,
    private val items: List<TorrentDownloadRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
