/*
 * Draws table-of-contents rows for the reader. TocJuanItem lists plain juan numbers and highlights
 * the current one. TocItemContent lists titled entries indented by level. Both report taps through
 * onPick with a juan and an optional line anchor, and each row ends with a rule.
 */
package com.fenvazo.canon.ui.reader

import androidx.compose.foundation.background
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.fenvazo.canon.domain.TocEntry
import com.fenvazo.canon.domain.chineseNumber
import com.fenvazo.canon.ui.common.Rule
import com.fenvazo.canon.ui.theme.CanonColors

class TocJuanItem(
    private val juans: List<Int>,
    private val current: Int,
    private val c: CanonColors,
    private val onPick: (juan: Int, anchor: String?) -> Unit,
) {
    /**
     * i indexes juans; the row is highlighted when that juan equals current.
     */
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val j = juans[i]
        val sel = j == current
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .background(if (sel) c.mark else c.paper)
                .clickable(role = Role.Button) { onPick(j, null) }
                .padding(horizontal = 8.dp)
                .semantics {
                    // Gives accessibility services a spoken state for the selected row in place of
                    // color alone.
                    if (sel) stateDescription = "目前所在"
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "卷" + chineseNumber(j),
                Modifier.weight(1f),
                color = if (sel) c.red else c.ink,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The extra label appears only on the current juan.
            if (sel) Text(
                "目前",
                color = c.red,
                style = MaterialTheme.typography.labelMedium
            )
        }
        Rule(true)
    }
}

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
    // Only the juan label turns red here; the row background never changes.
    val sel = t.juan == current
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button) { onPick(t.juan, t.lb.ifEmpty { null }) }
            .padding(start = (8 + ((t.indent - 1).coerceIn(0, 4) * 12)).dp,
                     top = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(t.title, Modifier.weight(1f), color = colors.ink,
            style = MaterialTheme.typography.bodyMedium)
        Text("卷" + chineseNumber(t.juan), color = if (sel) colors.red else colors.muted,
            style = MaterialTheme.typography.labelMedium)
    }
    Rule(true)
}
