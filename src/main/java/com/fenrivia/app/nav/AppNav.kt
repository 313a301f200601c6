/*
 * Builds the app's navigation. A NavHost fills the space above an optional bottom bar and maps
 * every route to its screen object. The bar holds the four top-level tabs and appears only while
 * the current destination is one of them, so inner screens such as detail, play and downloads get
 * the full height. Tab taps navigate with saved and restored state, so each tab keeps its own back
 * stack.
 */
package com.fenrivia.app.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.fenrivia.app.ClassifyRoute
import com.fenrivia.app.DetailRoute
import com.fenrivia.app.FavoritesRoute
import com.fenrivia.app.HistoryRoute
import com.fenrivia.app.HomeRoute
import com.fenrivia.app.LinkDownloadRoute
import com.fenrivia.app.MineRoute
import com.fenrivia.app.MyDownloadsRoute
import com.fenrivia.app.PlayRoute
import com.fenrivia.app.SearchRoute
import com.fenrivia.app.TorrentPlayRoute

/**
 * Pairs a route with the label and icon drawn for it in the bottom bar.
 */
private class Tab(val route: Routes, val label: String, val icon: ImageVector)

/**
 * The order here is the order of the bar items.
 */
private val tabs = listOf(
    Tab(Routes.Home, "首页", Icons.Default.Home),
    Tab(Routes.Search, "搜索", Icons.Default.Search),
    Tab(Routes.Classify, "分类", Icons.Default.Category),
    Tab(Routes.Mine, "我的", Icons.Default.Person),
)

@Composable
fun AppNav() {
    /**
     * Remembered across recompositions, so one controller owns the back stack.
     */
    val navController = rememberNavController()
    /**
     * Read as state, so this composable recomposes when the back-stack entry changes and the bar
     * updates.
     */
    val current by navController.currentBackStackEntryAsState()
    val currentRoute = current?.destination?.route
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the host all the height the bar leaves, or all of it when the bar
            // is hidden.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                NavHost(navController, startDestination = Routes.Home.route) {
                    // Each screen object is built with the nav controller and brought into scope
                    // by with; inside it, the destination's content scope is called with its
                    // back-stack entry.
                    composable(Routes.Home.route) { with(HomeRoute(navController)) { this@composable(it) } }
                    composable(Routes.Search.route) { with(SearchRoute(navController)) { this@composable(it) } }
                    composable(Routes.Classify.route) { with(ClassifyRoute(navController)) { this@composable(it) } }
                    composable(Routes.Mine.route) { with(MineRoute(navController)) { this@composable(it) } }
                    composable(
                        Routes.Detail.route,
                        arguments = listOf(navArgument("filmId") { type = NavType.LongType }),
                    ) { with(DetailRoute(navController)) { this@composable(it) } }
                    composable(
                        Routes.Play.route,
                        arguments = listOf(
                            navArgument("filmId") { type = NavType.LongType },
                            navArgument("playFrom") { type = NavType.StringType; defaultValue = "" },
                            navArgument("episode") { type = NavType.IntType; defaultValue = 0 },
                            navArgument("resume") { type = NavType.LongType; defaultValue = 0L },
                        ),
                    ) { with(PlayRoute(navController)) { this@composable(it) } }
                    composable(Routes.History.route) { with(HistoryRoute(navController)) { this@composable(it) } }
                    composable(Routes.Favorites.route) { with(FavoritesRoute(navController)) { this@composable(it) } }
                    composable(Routes.Torrent.route) { with(TorrentPlayRoute(navController)) { this@composable(it) } }
                    composable(Routes.Downloads.route) { with(MyDownloadsRoute(navController)) { this@composable(it) } }
                    composable(Routes.LinkDownload.route) { with(LinkDownloadRoute(navController)) { this@composable(it) } }
                }
            }
            if (tabs.any { it.route.route == currentRoute }) {
                NavigationBar {
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = currentRoute == tab.route.route,
                            onClick = {
                                navController.navigate(tab.route.route) {
                                    // Pops back to the start destination and saves the popped
                                    // screens' state, so switching tabs does not grow the stack
                                    // and the tab can be restored later.
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    // Tapping the current tab does not push a second copy.
                                    launchSingleTop = true
                                    // Brings back the state saved when this tab was last left.
                                    restoreState = true
                                }
                            },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        }
    }
}
