/*
 * Maps a grid index to its film and returns that film's content type.
 */
package com.fenrivia.app.ui.classify

import com.fenrivia.app.data.dto.FilmCard

class ClassifyItemContentType(
    private val contentType: (FilmCard) -> Any?,
    private val items: List<FilmCard>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
