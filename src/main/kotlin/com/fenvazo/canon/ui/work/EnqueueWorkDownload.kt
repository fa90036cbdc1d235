/*
 * Adds one work to the download queue through the graph's downloads store and, when the result is
 * a refusal, shows the refusal's reason in a long toast.
 */
package com.fenvazo.canon.ui.work

import android.content.Context
import android.widget.Toast

import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.EnqueueResult
import com.fenvazo.canon.domain.CatalogWork

/** 将作品加入下载队列；被拒时以 Toast 显示原因。 */
internal class EnqueueWorkDownload(
    private val graph: AppGraph,
    private val id: String,
    private val work: CatalogWork?,
    private val ctx: Context,
) {
    suspend fun enqueue() {
        // When no catalog work is given, the id is used as the title and the pack size is 0L.
        val r = graph.downloads.enqueue(id, work?.title ?: id, work?.packBytes ?: 0L)
        if (r is EnqueueResult.Refused) {
            Toast.makeText(ctx, r.reason, Toast.LENGTH_LONG).show()
        }
    }
}
