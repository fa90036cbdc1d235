/*
 * Forwards a cancel request for one download id to graph.downloads.
 */
package com.fenvazo.canon.ui.work

import com.fenvazo.canon.AppGraph

suspend fun cancelDownload(graph: AppGraph, id: String) {
    graph.downloads.cancel(id)
}
