/*
 * Item content-type lambda that returns null for every argument.
 */
package com.fenrivia.app.ui.downloads

object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
