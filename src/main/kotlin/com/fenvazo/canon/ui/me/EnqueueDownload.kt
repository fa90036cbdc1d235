/*
 * Returns a handler that re-enqueues an entry in scope, sizing it from the catalog and showing a
 * toast with the reason if the enqueue is refused.
 */
package com.fenvazo.canon.ui.me

import android.content.Context
import android.widget.Toast
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.DictRepository
import com.fenvazo.canon.data.EnqueueResult
import com.fenvazo.canon.data.db.DownloadEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 重新排入下載；被拒時以 Toast 顯示原因。 */
internal fun EnqueueDownload(scope: CoroutineScope, graph: AppGraph, e: DownloadEntity, ctx: Context): () -> Unit = {
    scope.launch {
        // The dictionary's size comes from the manifest, while other ids use their catalog work; a
        // missing entry yields 0.
        val bytes = if (e.id == DictRepository.DICT_ID) {
            graph.catalog.manifest?.dict?.bytes ?: 0L
        } else {
            graph.catalog.work(e.id)?.packBytes ?: 0L
        }
        val r = graph.downloads.enqueue(e.id, e.title, bytes)
        if (r is EnqueueResult.Refused) Toast.makeText(ctx, r.reason, Toast.LENGTH_LONG).show()
    }
}
