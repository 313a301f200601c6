/*
 * Binds the search screen to navigation: picking a film pushes its detail route, and back leaves
 * search even when nothing sits beneath it.
 */
package com.fenrivia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenrivia.app.nav.Routes
import com.fenrivia.app.ui.search.SearchScreen

internal class SearchRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        SearchScreen(
            onBack = {
                if (!navController.popBackStack()) {
                    navController.navigate(Routes.Home.route)
                }
            },
            onFilm = { id -> navController.navigate(Routes.Detail.create(id)) },
        )
    }
}
