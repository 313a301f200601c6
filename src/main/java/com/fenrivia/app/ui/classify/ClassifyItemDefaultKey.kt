/*
 * Key function that returns null for every film, supplying no key.
 */
package com.fenrivia.app.ui.classify

import com.fenrivia.app.data.dto.FilmCard

object ClassifyItemDefaultKey : (FilmCard) -> Any? {
    override fun invoke(item: FilmCard): Any? = null
}
