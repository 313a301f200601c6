/*
 * Each destination object holds its route pattern. Detail and Play also have create helpers that
 * fill the {placeholders} in their patterns with concrete values.
 */
package com.fenrivia.app.nav

import java.net.URLEncoder

sealed class Routes(val route: String) {
    data object Home : Routes("home")
    data object Search : Routes("search")
    data object Classify : Routes("classify")
    data object Mine : Routes("mine")
    data object History : Routes("history")
    data object Favorites : Routes("favorites")
    data object Torrent : Routes("torrent")
    data object Downloads : Routes("downloads")
    data object LinkDownload : Routes("link_download")

    data object Detail : Routes("detail/{filmId}") {
        /**
         * For filmId 42 this returns detail/42, which matches the {filmId} pattern.
         */
        fun create(filmId: Long) = "detail/$filmId"
    }

    data object Play : Routes("play/{filmId}?playFrom={playFrom}&episode={episode}&resume={resume}") {
        // Navigation decodes the route once and PlayRoute decodes playFrom again, so it is
        // encoded twice here.
        fun create(filmId: Long, playFrom: String, episode: Int = 0, resumeMs: Long = 0L): String {
            // Example: playFrom "a b" becomes "a+b" after the first form encoding and "a%2Bb"
            // after the second, so one decode still leaves an encoded string.
            val from = URLEncoder.encode(URLEncoder.encode(playFrom, "UTF-8"), "UTF-8")
            return "play/$filmId?playFrom=$from&episode=$episode&resume=$resumeMs"
        }
    }
}
