/*
 * Holds one ThemeMode and, when invoked in a coroutine, stores it through graph.settings.setTheme.
 */
package com.fenvazo.canon.ui.reader

import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.domain.ThemeMode

internal class ThemeSaver(
    private val graph: AppGraph,
    private val mode: ThemeMode
) {
    suspend operator fun invoke() {
        graph.settings.setTheme(mode)
    }
}
