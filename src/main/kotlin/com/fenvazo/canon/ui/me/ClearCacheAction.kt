/*
 * Suspending action that clears the library cache and cacheDir "catalog." files on the IO
 * dispatcher, then resets the shown cache size and toasts the freed total.
 */
package com.fenvazo.canon.ui.me

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.domain.formatBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClearCacheAction(
    private val ctx: Context,
    private val graph: AppGraph,
    private val cache: MutableLongState,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Each file's size is read before its delete and is counted even if deletion fails; a null
        // listing counts as zero.
        val freed = withContext(Dispatchers.IO) {
            val n = graph.library.clearCache()
            // Also drop cached catalog files, counting their size before deletion
            (ctx.cacheDir.listFiles()
                ?.filter { it.name.startsWith("catalog.") }
                ?.sumOf { it.length().also { _ -> it.delete() } }
                ?: 0L) + n
        }
        cache.longValue = 0L
        Toast.makeText(ctx, "已清除 ${formatBytes(freed)}", Toast.LENGTH_SHORT).show()
    }
}
