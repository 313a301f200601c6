/*
 * Binds one film to a click callback, giving a handler that takes no arguments.
 */
package com.fenrivia.app.ui.components

import com.fenrivia.app.data.dto.FilmCard

internal class FilmGridClick(
    private val onClick: (FilmCard) -> Unit,
    private val film: FilmCard,
) : Function0<Unit> {
    override fun invoke() {
        onClick(film)
    }
}
