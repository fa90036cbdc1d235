package com.fenvazo.canon.ui.me

import android.content.Context
import android.widget.Toast
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.DictRepository
import com.fenvazo.canon.data.EnqueueResult
import com.fenvazo.canon.data.api.Manifest

/** 以 manifest 中辭典段的大小排入辭典下載。 */
suspend fun enqueueDictionary(graph: AppGraph, manifest: Manifest) {
    // Throws if manifest.dict is null, so callers must check it first.
    graph.downloads.enqueue(DictRepository.DICT_ID, "佛學辭典", manifest.dict!!.bytes)
}

// Queues the dictionary download and shows the reason if it is refused.
suspend fun enqueueDictionary(graph: AppGraph, manifest: Manifest, ctx: Context) {
    val res = graph.downloads.enqueue(DictRepository.DICT_ID, "佛學辭典", manifest.dict!!.bytes)
    // Only a refusal is shown to the user; any other result shows nothing here.
    if (res is EnqueueResult.Refused) {
        Toast.makeText(ctx, res.reason, Toast.LENGTH_LONG).show()
    }
}
