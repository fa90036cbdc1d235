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

import com.fenvazo.canon.domain.chineseNumber
import com.fenvazo.canon.ui.common.Rule
import com.fenvazo.canon.ui.theme.CanonColors

/**
 * One table-of-contents row per juan. The row whose juan equals current gets the mark background,
 * red text, a visible label and a spoken state.
 */
class TocItemContent(
    private val juans: List<Int>,
    private val current: Int,
    private val c: CanonColors,
    private val onPick: (juan: Int, anchor: String?) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // i must lie in 0 until juans.size, or indexing throws.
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
                    // Only the selected row gets a state description. Other rows announce just
                    // their title.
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
            // The text label repeats the selection, so it is not shown by colour alone.
            if (sel) Text(
                "目前",
                color = c.red,
                style = MaterialTheme.typography.labelMedium
            )
        }
        Rule(true)
    }
}
