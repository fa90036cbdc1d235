/*
 * Holds one font step and, when invoked in a coroutine, writes it to graph.settings.
 */
package com.fenvazo.canon.ui.reader

import com.fenvazo.canon.AppGraph

/** Persists the chosen font step. */
internal class FontStepSaver(
    private val graph: AppGraph,
    private val fontStep: Int
) {
    suspend operator fun invoke() {
        graph.settings.setFontStep(fontStep)
    }
}
