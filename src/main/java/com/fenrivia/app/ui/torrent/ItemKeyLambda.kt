/*
 * Turns an item-based key function into an index-based one; an index outside items throws.
 */
package com.fenrivia.app.ui.torrent

internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
