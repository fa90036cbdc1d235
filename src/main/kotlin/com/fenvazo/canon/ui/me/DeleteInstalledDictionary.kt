package com.fenvazo.canon.ui.me

import com.fenvazo.canon.AppGraph

suspend fun deleteInstalledDictionary(graph: AppGraph) {
    // "__dict__" must match the workId used when the dictionary was enqueued.
    graph.downloads.deleteInstalled("__dict__")
}
