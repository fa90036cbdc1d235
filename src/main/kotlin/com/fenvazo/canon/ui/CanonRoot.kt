/*
 * Shows the app's root UI: it applies the theme from the settings flow, collects the catalog
 * state, starts loading the catalog once, and chooses between a loading view, a retry screen and
 * the main navigation. Only in the Ready state does MainNav build the Scaffold, the bottom bar and
 * the NavHost that maps each route pattern to a screen. Screens get the shared AppGraph and a Nav
 * wrapper around one NavController, so tab switches and drill-downs all go through that one back
 * stack. The bottom bar is shown only while the current destination is one of the four tabs.
 */
package com.fenvazo.canon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.CatalogState
import com.fenvazo.canon.domain.Settings
import com.fenvazo.canon.ui.common.Loading
import com.fenvazo.canon.ui.common.RetryScreen
import com.fenvazo.canon.ui.dict.DictScreen
import com.fenvazo.canon.ui.home.HomeScreen
import com.fenvazo.canon.ui.library.CategoryScreen
import com.fenvazo.canon.ui.library.LibraryScreen
import com.fenvazo.canon.ui.me.AboutScreen
import com.fenvazo.canon.ui.me.BookmarksScreen
import com.fenvazo.canon.ui.me.DownloadsScreen
import com.fenvazo.canon.ui.me.MeScreen
import com.fenvazo.canon.ui.me.SettingsScreen
import com.fenvazo.canon.ui.reader.ReaderScreen
import com.fenvazo.canon.ui.search.SearchScreen
import com.fenvazo.canon.ui.theme.CanonColors
import com.fenvazo.canon.ui.theme.CanonTheme
import com.fenvazo.canon.ui.theme.LocalCanon
import com.fenvazo.canon.ui.work.WorkScreen
import kotlinx.coroutines.launch

/** The four top-level tabs shown in the bottom navigation bar. */
internal val TABS = listOf(
    Tab("home", "首頁", Icons.Filled.Home),
    Tab("library", "書庫", Icons.AutoMirrored.Filled.List),
    Tab("search?q=&tab=0", "搜尋", Icons.Filled.Search),
    Tab("me", "我的", Icons.Filled.Person),
)

/** 底部分頁：路由、名稱、圖示。 */
internal data class Tab(val route: String, val label: String, val icon: ImageVector)

/** 底部導覽列的四個分頁；以路由的「?」之前部分比對目前分頁。 */
@Composable
private fun RowScope.mainNavBarItems(route: String, nav: Nav, c: CanonColors) {
    // For example, the registered search pattern "search?q={q}&tab={tab}" and the tab route
    // "search?q=&tab=0" both cut down to "search", so the search tab stays highlighted whatever
    // query was passed.
    for (t in TABS) {
        NavigationBarItem(
            selected = route.substringBefore('?') == t.route.substringBefore('?'),
            onClick = { nav.tab(t.route) },
            icon = { Icon(t.icon, contentDescription = null) },
            label = { Text(t.label) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = c.red, selectedTextColor = c.red, indicatorColor = c.mark,
                unselectedIconColor = c.muted, unselectedTextColor = c.muted,
            ),
        )
    }
}

/** Root: theme + catalog gate + the 4-tab scaffold + screen routes. */
@Composable
fun CanonRoot(graph: AppGraph) {
    // Settings() is used as the value until the flow emits, so the theme and the settings passed
    // down start from defaults.
    val settings by graph.settings.settings.collectAsStateWithLifecycle(Settings())
    CanonTheme(settings.theme) {
        val catalog by graph.catalog.state.collectAsState()
        val scope = rememberCoroutineScope()
        // The Unit key runs the load once when CanonRoot enters composition, not on each
        // recomposition.
        LaunchedEffect(Unit) { graph.loadCatalog() }
        val c = LocalCanon.current

        // The paper background sits behind all three catalog states, so switching between them
        // keeps the same backdrop.
        Box(Modifier.fillMaxSize().background(c.paper)) {
        // The state is copied into s so the smart cast to Failed lets s.message be read.
        when (val s = catalog) {
            CatalogState.Loading -> Box(
                Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
            ) { Loading(Modifier.padding(top = 160.dp), "正在下載經目…") }

            is CatalogState.Failed -> RetryScreen(
                "暫時無法連線",
                "首次使用需要連網下載經目（約數百 KB）。之後即可離線瀏覽目錄與已下載的經典。\n\n（${s.message}）",
            ) { scope.launch { graph.retryCatalog() } }

            is CatalogState.Ready -> MainNav(graph, settings)
        }
    }
}
}

/**
 * Builds the tabbed Scaffold and the route table; it is reached only once the catalog is Ready.
 */
@Composable
private fun MainNav(graph: AppGraph, settings: Settings) {
    // The NavController is remembered, so the back stack lives across recompositions, while the
    // Nav wrapper is built again each time.
    val navController = rememberNavController()
    val nav = Nav(navController)
    val entry by navController.currentBackStackEntryAsState()
    // destination.route is the registered pattern, not the filled-in route, e.g.
    // "search?q={q}&tab={tab}" or "category/{idx}". Before the graph has a current entry, "home"
    // is used, matching the start destination.
    val route = entry?.destination?.route ?: "home"
    // search needs startsWith because its pattern carries the query part. Any other pattern, such
    // as "reader/…", gives false and hides the bar.
    val topLevel = route == "home" || route == "library" || route.startsWith("search") || route == "me"

    val c = LocalCanon.current
    Scaffold(
        containerColor = c.paper,
        // Content insets cover only the top and horizontal safe-drawing edges.
        contentWindowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
        bottomBar = {
            if (topLevel) {
                NavigationBar(containerColor = c.paperSoft, tonalElevation = 0.dp) {
                    mainNavBarItems(route, nav, c)
                }
            }
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // The start destination must match the "home" fallback above, so the first frame
            // highlights the right tab.
            NavHost(navController, startDestination = "home") {
                // ── 4 top-level destinations ──────────────────────────────
                composable("home") { HomeScreen(graph, nav) }
                composable("library") { LibraryScreen(graph, nav) }
                // Both arguments have defaults, so the tab route "search?q=&tab=0" and a bare
                // "search" both resolve, giving q "" and tab 0.
                composable(
                    "search?q={q}&tab={tab}",
                    arguments = listOf(
                        navArgument("q") { type = NavType.StringType; defaultValue = "" },
                        navArgument("tab") { type = NavType.IntType; defaultValue = 0 },
                    ),
                ) { SearchScreen(graph, nav, it.arguments?.getString("q").orEmpty(), it.arguments?.getInt("tab") ?: 0) }
                composable("me") { MeScreen(graph, nav) }

                // ── 1-level drills (bottom nav hidden) ─────────
                composable("category/{idx}", arguments = listOf(navArgument("idx") { type = NavType.IntType })) {
                    // idx is declared as IntType, so a non-numeric segment does not match this
                    // route. The 0 fallback only covers missing arguments.
                    CategoryScreen(graph, nav, it.arguments?.getInt("idx") ?: 0)
                }
                // No argument list is given here, so id is read as a plain string.
                composable("work/{id}") { WorkScreen(graph, nav, it.arguments?.getString("id").orEmpty()) }
                // juan is a required Int path segment, while lb and block are optional.
                // "reader/abc/3" opens juan 3 with lb "" and block -1.
                composable(
                    "reader/{id}/{juan}?lb={lb}&block={block}",
                    arguments = listOf(
                        navArgument("juan") { type = NavType.IntType },
                        navArgument("lb") { type = NavType.StringType; defaultValue = "" },
                        navArgument("block") { type = NavType.IntType; defaultValue = -1 },
                    ),
                ) {
                    val args = it.arguments
                    // settings is the value collected in CanonRoot, so a change made in
                    // SettingsScreen recomposes the reader with the new value.
                    ReaderScreen(graph, nav, settings, args?.getString("id").orEmpty(), args?.getInt("juan") ?: 1, args?.getString("lb").orEmpty(), args?.getInt("block") ?: -1)
                }
                // "dict" with no query matches with q defaulting to "", the same as "dict?q=".
                composable("dict?q={q}", arguments = listOf(navArgument("q") { type = NavType.StringType; defaultValue = "" })) {
                    DictScreen(graph, nav, it.arguments?.getString("q").orEmpty())
                }
                composable("bookmarks") { BookmarksScreen(graph, nav) }
                composable("downloads") { DownloadsScreen(graph, nav) }
                // SettingsScreen receives the current settings snapshot. Its own changes return
                // here only through graph.settings' flow.
                composable("settings") { SettingsScreen(graph, nav, settings) }
                composable("about") { AboutScreen(graph, nav) }
            }
        }
    }
}
