/*
 * Removes the installed pack for one work id by passing it to the graph's downloads store.
 */
package com.fenvazo.canon.ui.work

import com.fenvazo.canon.AppGraph

/** 删除已安装的作品包。 */
internal class DeleteInstalledWork(
    private val graph: AppGraph,
    private val id: String,
) {
    suspend fun delete() {
        graph.downloads.deleteInstalled(id)
    }
}
