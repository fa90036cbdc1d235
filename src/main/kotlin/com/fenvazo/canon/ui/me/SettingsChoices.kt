/*
 * Renders one selectable choice per ThemeMode in a flow row, marking the mode equal to
 * settings.theme as selected and saving a tapped mode through the app graph.
 */
package com.fenvazo.canon.ui.me

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.domain.Settings
import com.fenvazo.canon.domain.ThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SettingsChoices(
    private val settings: Settings,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        ThemeMode.entries.forEach { m ->
            Choice(m.label, m == settings.theme) { scope.launch { graph.settings.setTheme(m) } }
        }
    }
}
