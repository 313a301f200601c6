/*
 * Adapts a per-item span lambda to an index-based function: each call looks up the item in the
 * list and runs the lambda in the given scope.
 */
package com.fenrivia.app.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Bildet den Index auf die Spaltenbreite des Elements ab.
 */
class FilmGridSpan<T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
