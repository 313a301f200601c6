package com.fenrivia.app.ui.components

/**
 * Bildet den Index auf den Inhaltstyp des Elements ab.
 */
class FilmRowContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * The result may be null. An index outside items makes the lookup throw.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
