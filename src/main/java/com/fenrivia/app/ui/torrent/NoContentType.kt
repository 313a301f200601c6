/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package com.fenrivia.app.ui.torrent

internal object NoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
