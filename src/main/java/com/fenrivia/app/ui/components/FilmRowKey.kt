package com.fenrivia.app.ui.components

/**
 * Bildet den Index auf den Schlüssel des Elements ab.
 */
class FilmRowKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
