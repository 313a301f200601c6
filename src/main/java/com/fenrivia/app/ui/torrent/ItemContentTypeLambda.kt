/*
 * Turns an item-based content-type function into the index-based form a lazy list expects, by
 * looking up items[index].
 */
package com.fenrivia.app.ui.torrent

internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
