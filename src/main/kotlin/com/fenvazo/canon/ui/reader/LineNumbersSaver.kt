/*
 * Holds one line-numbers flag and, when invoked in a coroutine, stores it in graph.settings.
 */
package com.fenvazo.canon.ui.reader

import com.fenvazo.canon.AppGraph

internal class LineNumbersSaver(
    private val graph: AppGraph,
    private val lineNumbers: Boolean
) {
    suspend operator fun invoke() {
        graph.settings.setLineNumbers(lineNumbers)
    }
}
