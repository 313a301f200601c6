package com.fenrivia.app.ui.link

/**
 * Content-type provider that gives every item null, so all items share one type.
 */
private object NullContentType : (Any) -> Nothing? {
    override fun invoke(value: Any) = null
}
