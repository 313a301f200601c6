/*
 * Returns null for any value, so every item gets the same content type.
 */
package com.fenrivia.app.ui.link

internal object NullContentType : (Any) -> Nothing? {
    override fun invoke(value: Any) = null
}
