/*
 * Renders a lazy-list row that opens the "downloads" route and shows how many installed works the
 * state holds.
 */
package com.fenvazo.canon.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.fenvazo.canon.data.db.InstalledWorkEntity
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.RowItem

class DownloadsRowItem(
    private val nav: Nav,
    private val installed: State<List<InstalledWorkEntity>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading installed.value here recomposes the row when the list changes; an empty list
        // shows "0 部".
        RowItem("下載管理", "離線包與辭典包、儲存空間", "${installed.value.size} 部", { nav.go("downloads") })
    }
}
