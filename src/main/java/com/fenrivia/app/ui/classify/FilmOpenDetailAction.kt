/*
 * Click action that passes the stored film's filmId to onOpenDetail when invoked.
 */
package com.fenrivia.app.ui.classify

import com.fenrivia.app.data.dto.FilmCard

internal class FilmOpenDetailAction(
    private val onOpenDetail: (Long) -> Unit,
    private val film: FilmCard
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(film.filmId)
    }
}
