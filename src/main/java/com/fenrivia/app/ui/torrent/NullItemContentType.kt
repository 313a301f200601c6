package com.fenrivia.app.ui.torrent

/**
 * LazyColumn contentType 用：返回 null。
 */
class NullItemContentType : (Any?) -> Any? {
    /**
     * Every item gets the same content type, null.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
