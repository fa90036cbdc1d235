/*
 * Renders the dictionary block on the me screen and a plain navigation row that opens the
 * dictionary. DictionarySection reads the current manifest from the catalog repository, the
 * dictionary's download row and its installed version. From these it picks one of three views:
 * installed with update and delete actions, a download offer, or a notice that the server has no
 * dictionary. Its actions launch suspend calls on the given scope.
 */
package com.fenvazo.canon.ui.me

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.DictRepository
import com.fenvazo.canon.data.db.DownloadEntity
import com.fenvazo.canon.domain.formatBytes
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.GhostButton
import com.fenvazo.canon.ui.common.RedButton
import com.fenvazo.canon.ui.common.RowItem
import com.fenvazo.canon.ui.theme.CanonColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DictionarySection(
    private val graph: AppGraph,
    private val rows: State<List<DownloadEntity>>,
    private val colors: CanonColors,
    private val scope: CoroutineScope,
    private val context: Context,
    private val dictVersion: State<String?>,
) {

    /**
     * Runs as a lazy-list item; the manifest is read directly from the repository field, not
     * observed as state.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        val m = graph.catalog.manifest
        // Only the row whose id matches the dictionary id matters here.
        val dictRow = rows.value.firstOrNull { it.id == DictRepository.DICT_ID }
        val dict = m?.dict
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            val version = dictVersion.value
            // A non-null version means the dictionary is installed.
            if (version != null) {
                // Dictionary installed: show its version with update and delete actions
                Text(
                    "已安裝（$version）" +
                        (if (m != null && m.dataVersion != version) " · 有新版本" else ""),
                    color = colors.ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The update button needs both a manifest and a dictionary entry in it, while
                    // the text above only needs a manifest.
                    if (m != null && dict != null && m.dataVersion != version) {
                        // Uses the overload without a Context, so a refused enqueue shows no toast
                        // here.
                        RedButton("更新", { scope.launch { enqueueDictionary(graph, m) } })
                    }
                    GhostButton("刪除辭典包", { scope.launch { deleteInstalledDictionary(graph) } })
                }
            } else if (m != null && dict != null && (dictRow == null || dictRow.state == "installed")) {
                // Not installed and no download in progress: offer the download
                Text(
                    "約 ${formatBytes(dict.bytes)}，安裝後可離線查詢約一萬五千條名相。",
                    color = colors.ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                // Uses the overload with a Context, which shows a toast with the reason when the
                // enqueue is refused.
                RedButton("下載辭典包（${formatBytes(dict.bytes)}）",
                    { scope.launch { enqueueDictionary(graph, m, context) } })
            } else {
                // When a dictionary exists but its download row is in a state other than
                // installed, this branch shows nothing.
                if (dict == null) Text("伺服器尚未提供辭典包。",
                    color = colors.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

class DictRowItem(
    private val nav: Nav,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Tapping the row calls nav.dict().
        RowItem("佛學辭典", "查名相，可離線", null, { nav.dict() })
    }
}
