/*
 * Draws the last item of the reader list inside a LazyItemScope: a spacer and thick rule, then a
 * row of two equal slots, then a small muted footer. A slot shows a button only when its juan
 * number is non-null. Clicking passes the four shared mutable states and that number to goJuan, so
 * this item keeps no navigation state of its own. The footer joins the catalog's CBETA version
 * with the loaded juan's updated field.
 */
package com.fenvazo.canon.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.domain.chineseNumber
import com.fenvazo.canon.ui.common.GhostButton
import com.fenvazo.canon.ui.common.RedButton
import com.fenvazo.canon.ui.common.Rule
import com.fenvazo.canon.ui.theme.CanonColors

/** Closing item of the reader list: a rule, buttons to the previous and next
 *  juan (a spacer where there is none), and the source and licence line. */
internal class ReaderNavItem(
    private val graph: AppGraph,
    private val loaded: Loaded,
    private val colors: CanonColors,
    private val prev: Int?,
    private val next: Int?,

    private val targetLb: MutableState<String?>,
    private val highlightBlock: MutableIntState,
    private val juanNo: MutableIntState,
    private val reloadKey: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) { with(scope) {
        Spacer(Modifier.height(24.dp))
        Rule(thick = true)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both branches take weight(1f), so the two slots always split the row evenly; with no
            // previous juan the spacer still keeps the next button on the right half.
            if (prev != null) GhostButton("‹ 卷${chineseNumber(prev)}", { goJuan(targetLb, highlightBlock, juanNo, reloadKey, prev) }, modifier = Modifier.weight(1f))
            else Spacer(Modifier.weight(1f))
            // Uses the same four state objects as the back button; only the target number differs.
            if (next != null) RedButton("卷${chineseNumber(next)} ›", { goJuan(targetLb, highlightBlock, juanNo, reloadKey, next) }, modifier = Modifier.weight(1f))
            else Spacer(Modifier.weight(1f))
        }
        // A null updated value leaves an empty segment between the two separators instead of
        // removing that segment.
        Text(
            "CBETA ${graph.catalog.cbetaVersion} · ${loaded.juan.updated ?: ""} · CC BY-NC-SA 3.0",
            modifier = Modifier.padding(top = 16.dp),
            color = colors.muted,
            style = MaterialTheme.typography.labelSmall,
        )
    } }
}
