/*
 * Shows one chip per storage cap in CHOICES_MB inside a flow row and highlights the one equal to
 * the stored setting. Tapping a chip launches a coroutine in the given scope that saves that
 * megabyte value through graph.settings.
 */
package com.fenvazo.canon.ui.me

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.domain.Settings
import com.fenvazo.canon.domain.StorageCap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StorageCapChoices(
    private val settings: Settings,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
) {

    /**
     * Click lambdas are remembered per mb with scope and graph as keys, so recomposition reuses
     * them unless one of those changes.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        // The setting holds the megabyte value itself, so a stored cap not listed in CHOICES_MB
        // leaves every chip unselected.
        StorageCap.CHOICES_MB.forEach { mb ->
            Choice(StorageCap.label(mb), mb == settings.storageCapMb, remember(scope, graph, mb) {
                { scope.launch { graph.settings.setStorageCap(mb) }; Unit }
            })
        }
    }
}
