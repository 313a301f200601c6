/*
 * The same index-to-content-type adapter as for records, but over files.
 */
package com.fenrivia.app.ui.downloads

import java.io.File

class ItemContentTypeAtAlt(
    private val contentType: (File) -> Any?,
    private val items: List<File>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
