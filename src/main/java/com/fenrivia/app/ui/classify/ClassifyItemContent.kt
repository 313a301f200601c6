/*
 * Renders one grid cell: it looks up the film at the given index and shows it as a poster card
 * that passes the film's id to onOpenDetail when clicked.
 */
package com.fenrivia.app.ui.classify

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.fenrivia.app.data.dto.FilmCard
import com.fenrivia.app.ui.components.FilmPosterCard

class ClassifyItemContent(
    private val items: List<FilmCard>,
    private val onOpenDetail: (Long) -> Unit
) {

    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val film = items[index]
        // Keyed on the callback and the film, so the click action is rebuilt only when either
        // changes, not on every recomposition.
        val openDetail = remember(onOpenDetail, film) {
            FilmOpenDetailAction(
                onOpenDetail = onOpenDetail,
                film = film
            )
        }
        FilmPosterCard(
            film = film,
            onClick = openDetail,
            modifier = Modifier.fillMaxWidth(),
            120
        )
    }
}
