/*
 * Turns a per-record content-type function into an index-based one by looking each index up in
 * items.
 */
package com.fenrivia.app.ui.link

import com.fenrivia.app.data.link.LinkDownloadRecord

internal class LinkItemContentType(
    private val contentType: (LinkDownloadRecord) -> Any?,
    private val items: List<LinkDownloadRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
