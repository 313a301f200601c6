/*
 * Turns a per-item content-type function into a lookup by index; an out-of-range index throws.
 */
package com.fenrivia.app.ui.torrent

/**
 * LazyColumn contentType 用：index -> contentType(items[index])。
 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
