package com.fenrivia.app.ui.downloads

/**
 * Key lambda that always returns null, which leaves the list to use index-based keys.
 */
object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
