/*
 * Renders one grid cell: it picks the film at the index, wraps the click callback with that film
 * and draws the film's poster card.
 */
package com.fenrivia.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.fenrivia.app.data.dto.FilmCard

/**
 * Zeichnet die Posterkarte eines Films im Raster; nicht mehr verfügbare Filme
 * werden markiert, sofern sie nicht ausgeblendet werden.
 */
class FilmGridItemContent(
    private val items: List<FilmCard>,
    private val onClick: (FilmCard) -> Unit,
    private val hideDead: Boolean,
    private val dead: State<Collection<Any?>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val film = items[index]
        // Keyed on onClick and film, so the handler object is rebuilt only when either of them
        // changes.
        val click = remember(onClick, film) { FilmGridClick(onClick, film) }
        // The card is marked dead only if hideDead is false and dead.value holds the filmId;
        // reading that state here recomposes the cell when it changes.
        FilmPosterCard(
            film,
            click,
            Modifier.fillMaxWidth(),
            120,
            !hideDead && dead.value.contains(film.filmId),
        )
    }
}
