/*
 * Writes the font step fixed at construction into settings each time it is invoked.
 */
package com.fenvazo.canon.ui.me

import com.fenvazo.canon.AppGraph

class FontStepSetter(
    private val graph: AppGraph,
    private val step: Int,
) {
    suspend operator fun invoke() {
        graph.settings.setFontStep(step)
    }
}
