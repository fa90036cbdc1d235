/*
 * Lays out one Choice per FontSteps percentage in a FlowRow, selecting the index equal to
 * settings.fontStep; a tap launches FontStepSetter for that index in scope.
 */
package com.fenvazo.canon.ui.me

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.domain.FontSteps
import com.fenvazo.canon.domain.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FontStepChoices(
    private val settings: Settings,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
) {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        // Each click lambda is remembered per index; the trailing Unit discards the launched Job.
        FontSteps.PERCENTS.forEachIndexed { i, p ->
            Choice("$p%", i == settings.fontStep, remember(scope, graph, i) { { scope.launch { FontStepSetter(graph, i)() }; Unit } })
        }
    }
}
