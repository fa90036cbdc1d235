/*
 * Draws one table-of-contents row in a lazy list, picked by index from the entries currently
 * shown. Tapping anywhere on the row opens the reader through nav with this work's id and the
 * entry's juan and lb. The title and juan label sit side by side, and a rule follows each row.
 */
package com.fenvazo.canon.ui.work

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Row

import com.fenvazo.canon.domain.TocEntry
import com.fenvazo.canon.domain.chineseNumber
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.Rule
import com.fenvazo.canon.ui.theme.CanonColors

/**
 * 目录条目：整行可点击，按层级缩进；lb 为空时以 null 传给阅读器。
 */
internal class TocEntryItem(
    private val shown: List<TocEntry>,
    private val nav: Nav,
    private val id: String,
    private val colors: CanonColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within shown's bounds, or this throws.
        val t = shown[i]
        // The start inset is (indent − 1) clamped to 0..4, times 12dp: indent 1 gives 0dp, indent
        // 3 gives 24dp, and indent 9 or more gives 48dp.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)   // 触屏最小点击区
                .clickable(role = Role.Button) {
                    nav.reader(id, t.juan, t.lb.ifEmpty { null })
                }
                .padding(
                    start = ((t.indent - 1).coerceIn(0, 4) * 12).dp,
                    top = 10.dp, bottom = 10.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the title all the width the juan label leaves free, and long titles
            // end in an ellipsis after two lines.
            Text(
                t.title, Modifier.weight(1f), color = colors.ink, maxLines = 2,
                overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "卷${chineseNumber(t.juan)}",
                color = colors.muted, style = MaterialTheme.typography.labelMedium,
            )
        }
        // The rule is drawn after every row, including the last.
        Rule(true)
    }
}
