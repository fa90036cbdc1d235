package com.fenvazo.canon.ui.me

import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.db.DownloadEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each call of the returned handler launches a pause for e.id.
 */
internal fun PauseDownload(scope: CoroutineScope, graph: AppGraph, e: DownloadEntity): () -> Unit = {
    scope.launch { graph.downloads.pause(e.id) }
}
