package com.fenrivia.app.ui.torrent

/**
 * LazyColumn items key 用：index -> key(items[index])。
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items. The key must be unique across items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
