package com.fenrivia.app.ui.downloads

/**
 * Lambda that always returns null; the loose-file list uses it as its content type, so those rows
 * share a single type.
 */
object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
