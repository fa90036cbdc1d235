package com.fenvazo.canon.ui.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.domain.TocEntry
import com.fenvazo.canon.domain.chineseNumber
import com.fenvazo.canon.ui.common.Rule
import com.fenvazo.canon.ui.theme.CanonColors

/** 单个目录条目：标题与卷号，点击后跳到该卷（lb 为空时不带行号）。 */
@Composable
internal fun LazyItemScope.TocItemContent(
    toc: List<TocEntry>,
    current: Int,
    onPick: (Int, String?) -> Unit,
    colors: CanonColors,
    i: Int,
) {
    val t = toc[i]
    // Every entry sharing the current juan is highlighted, not just the first.
    val sel = t.juan == current
    // Indent steps 12dp from an 8dp base, clamped to indent 1..5: indent 1 gives 8dp, indent 3
    // gives 32dp, indent 9 gives 56dp. Clickable sits before padding, so the padding is tappable
    // too.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button) { onPick(t.juan, t.lb.ifEmpty { null }) }
            .padding(start = (8 + ((t.indent - 1).coerceIn(0, 4) * 12)).dp,
                     top = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight lets the title fill the row, pushing the juan label right.
        Text(t.title, Modifier.weight(1f), color = colors.ink,
            style = MaterialTheme.typography.bodyMedium)
        Text("卷" + chineseNumber(t.juan), color = if (sel) colors.red else colors.muted,
            style = MaterialTheme.typography.labelMedium)
    }
    Rule(true)
}
