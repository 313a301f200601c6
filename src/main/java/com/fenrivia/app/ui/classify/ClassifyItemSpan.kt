/*
 * Resolves a grid index to its film in items and passes it, with the grid's span scope, to the
 * per-film span function.
 */
package com.fenrivia.app.ui.classify

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.fenrivia.app.data.dto.FilmCard

class ClassifyItemSpan(
    private val itemSpan: (LazyGridItemSpanScope, FilmCard) -> GridItemSpan,
    private val items: List<FilmCard>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = itemSpan(scope, items[index])
}
