/*
 * fetchPage turns a repository page into a (films, totalPages, total) tuple. filterPlayableCards
 * drops every card whose filmId is already in PlayabilityCache.known.
 */
package com.fenrivia.app.ui.classify

import com.fenrivia.app.data.dto.FilmCard
import com.fenrivia.app.data.local.PlayabilityCache
import com.fenrivia.app.data.repo.FilmRepository

/** One page of a category: (films, totalPages, total). */
internal suspend fun fetchPage(pid: Long, cid: Long, page: Int): Result<Triple<List<FilmCard>, Int, Int>> =
    FilmRepository.films(pid, cid, page).map { Triple(it.films, it.totalPages, it.total) }

internal fun List<FilmCard>.filterPlayableCards(): List<FilmCard> = filter { it.filmId !in PlayabilityCache.known }
