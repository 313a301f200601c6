/*
 * Unpacks the play destination's arguments from its back stack entry and passes them to the
 * playback screen, and back pops this destination.
 */
package com.fenrivia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenrivia.app.ui.play.PlayScreen
import java.net.URLDecoder

internal class PlayRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Without an arguments bundle, each numeric value falls back to zero.
        val filmId = entry.arguments?.getLong("filmId") ?: 0L
        // The source is URL-decoded as UTF-8, so %2F turns into a slash and a plus sign turns into
        // a space.
        val playFrom = URLDecoder.decode(entry.arguments?.getString("playFrom") ?: "", "UTF-8")
        val episode = entry.arguments?.getInt("episode") ?: 0
        val resume = entry.arguments?.getLong("resume") ?: 0L
        PlayScreen(
            filmId = filmId,
            playFrom = playFrom,
            initialEpisode = episode,
            resumeMs = resume,
            onBack = { navController.popBackStack() },
        )
    }
}
