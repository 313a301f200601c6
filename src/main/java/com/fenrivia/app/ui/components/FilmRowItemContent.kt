package com.fenrivia.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.fenrivia.app.data.dto.FilmCard

/**
 * Zeichnet die Posterkarte eines Films in der Reihe; nicht mehr verfügbare Filme
 * werden markiert, sofern sie nicht ausgeblendet werden.
 */
class FilmRowItemContent(
    private val items: List<FilmCard>,
    private val onClick: (FilmCard) -> Unit,
    private val hideDead: Boolean,
    private val dead: State<Collection<Any?>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise this lookup throws.
        val film = items[index]
        // Remembered per onClick and film, so the handler stays stable across recompositions.
        val click = remember(onClick, film) { FilmRowClick(onClick, film) }
        // When hideDead is true, no film is marked, whatever dead holds.
        FilmPosterCard(
            film,
            click,
            isDead = !hideDead && dead.value.contains(film.filmId),
        )
    }
}
