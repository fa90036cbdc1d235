/*
 * Suspends while graph.downloads deletes the installed dictionary, identified by
 * DictRepository.DICT_ID.
 */
package com.fenvazo.canon.ui.me

import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.DictRepository

suspend fun deleteInstalledDictionary(graph: AppGraph) {
    graph.downloads.deleteInstalled(DictRepository.DICT_ID)
}
