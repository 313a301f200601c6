/*
 * Maps a grid index to its film and returns that film's key from itemKey.
 */
package com.fenrivia.app.ui.classify

import com.fenrivia.app.data.dto.FilmCard

class ClassifyItemKey(
    private val itemKey: (FilmCard) -> Any,
    private val items: List<FilmCard>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = itemKey(items[index])
}
