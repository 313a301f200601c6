package com.fenrivia.app.ui.components

/**
 * Liefert für jedes Element null.
 */
public object FilmGridNoKey : Function1<Any?, Any?> {
    /**
     * Ignores the item and always returns null, so no element gets its own key.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
