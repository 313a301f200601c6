/*
 * Binds the favorites screen to navigation: back pops the current destination, and opening an item
 * pushes that film's detail route.
 */
package com.fenrivia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenrivia.app.nav.Routes
import com.fenrivia.app.ui.favorites.FavoritesScreen

internal class FavoritesRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        FavoritesScreen(
            onBack = { navController.popBackStack() },
            onOpenDetail = { id -> navController.navigate(Routes.Detail.create(id)) },
        )
    }
}
