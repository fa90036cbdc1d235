/*
 * Lazy-list header item that states how much space the offline packs take, with total formatted by
 * formatBytes and drawn in the ink colour.
 */
package com.fenvazo.canon.ui.me

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.domain.formatBytes
import com.fenvazo.canon.ui.theme.CanonColors

/** 離線包容量 header。 */
@Composable internal fun LazyItemScope.DownloadsHeader(c: CanonColors, total: Long) {
    // Matching 12dp spacers above and below set the header apart from the rows.
    Spacer(Modifier.height(12.dp))
    Text(
        "離線包共佔 ${formatBytes(total)}（上限見設定）",
        style = MaterialTheme.typography.bodyMedium, color = c.ink,
    )
    Spacer(Modifier.height(12.dp))
}
