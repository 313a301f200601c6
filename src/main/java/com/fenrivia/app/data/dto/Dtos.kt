/*
 * Serializable shapes of the film API's JSON: index sections of film cards, category trees, paged
 * film lists, and film details with play sources and episodes. Fields with defaults may be missing
 * from the JSON.
 */
package com.fenrivia.app.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class FilmCard(
    val filmId: Long,
    val name: String,
    val poster: String = "",
    val remark: String = "",
    val year: String = "",
)

@Serializable
data class IndexSection(val title: String, val films: List<FilmCard>)

@Serializable
data class IndexData(val sections: List<IndexSection>)

/**
 * children defaults to empty, so a leaf category needs no key, and the tree can nest to any depth.
 */
@Serializable
data class Category(val id: Long, val name: String, val children: List<Category> = emptyList())

@Serializable
data class FilmPage(val films: List<FilmCard>, val page: Int, val totalPages: Int, val total: Int)

@Serializable
data class Episode(val name: String, val url: String)

@Serializable
data class PlaySource(val playFrom: String, val name: String, val episodes: List<Episode>)

@Serializable
data class FilmDetail(
    val filmId: Long,
    val name: String,
    val poster: String = "",
    val year: String = "",
    val area: String = "",
    val actors: String = "",
    val intro: String = "",
    val sources: List<PlaySource> = emptyList(),
    val related: List<FilmCard> = emptyList(),
)
