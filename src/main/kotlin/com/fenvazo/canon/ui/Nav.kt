/*
 * Builds route strings and sends them to the NavHostController. Tab and search calls first pop
 * back to the graph's start destination and reuse a top copy, while the other calls push onto the
 * back stack.
 */
package com.fenvazo.canon.ui

import android.net.Uri
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/** 包裝 NavHostController 的導覽操作。 */
class Nav(private val nav: NavHostController) {
    fun back() {
        nav.popBackStack()
    }

    /** 底部分頁：彈回起始目的地；首頁不存、不恢復狀態。 */
    fun tab(route: String) {
        // Only the home tab skips saving state when popped and restoring it when reselected.
        val home = route == "home"
        nav.navigate(route) {
            popUpTo(nav.graph.findStartDestination().id) { saveState = !home }
            launchSingleTop = true
            restoreState = !home
        }
    }

    fun category(idx: Int) = nav.navigate("category/$idx")
    fun work(id: String) = nav.navigate("work/$id")
    fun reader(id: String, juan: Int, lb: String? = null, block: Int = -1) =
        nav.navigate("reader/$id/$juan?lb=${Uri.encode(lb ?: "")}&block=$block")
    fun search(q: String = "", tab: Int = 0) = nav.navigate("search?q=${Uri.encode(q)}&tab=$tab") {
        popUpTo(nav.graph.findStartDestination().id) { saveState = false }
        launchSingleTop = true
    }
    fun dict(q: String = "") = nav.navigate("dict?q=${Uri.encode(q)}")
    fun go(route: String) = nav.navigate(route)
}
