/*
 * Callback object that deletes one installed work by its workId through graph.downloads when
 * invoked.
 */
package com.fenvazo.canon.ui.me

import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.db.InstalledWorkEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 删除已安装作品
class DeleteInstalledWork(private val scope: CoroutineScope, private val graph: AppGraph, private val w: InstalledWorkEntity) :
    () -> Unit {
    override fun invoke() {
        // Launches without waiting, so invoke returns before the deletion finishes.
        scope.launch { graph.downloads.deleteInstalled(w.workId) }
    }
}
