package com.fenvazo.canon.ui.me

import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.api.Manifest

/** 以 manifest 中辭典段的大小排入辭典下載。 */
suspend fun enqueueDictionary(graph: AppGraph, manifest: Manifest) {
    // Throws if manifest.dict is null, so callers must check it first.
    graph.downloads.enqueue("__dict__", "佛學辭典", manifest.dict!!.bytes)
}
