package com.fenvazo.canon.ui.me

import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.db.DownloadEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each call of the returned handler launches a cancel for e.id.
 */
internal fun CancelDownload(scope: CoroutineScope, graph: AppGraph, e: DownloadEntity): () -> Unit = {
    scope.launch { graph.downloads.cancel(e.id) }
}
