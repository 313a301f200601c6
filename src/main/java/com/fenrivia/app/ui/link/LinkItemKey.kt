/*
 * Turns a per-record key function into an index-based one; an index outside items throws.
 */
package com.fenrivia.app.ui.link

import com.fenrivia.app.data.link.LinkDownloadRecord

internal class LinkItemKey(
    private val key: (LinkDownloadRecord) -> Any,
    private val items: List<LinkDownloadRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
