/*
 * Builds the heading block at the top of a lazy home list: brand, canon title, a version and tally
 * line, a search bar and a wrapping row of search hints. The class keeps the colors, app graph and
 * navigator it is built with, and Content reads them on each composition. Catalog text comes from
 * graph.catalog, and tapping the bar or a hint goes through nav. Content is an extension on
 * LazyItemScope, so it can only be called from inside a lazy list item.
 */
package com.fenvazo.canon.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.Brand
import com.fenvazo.canon.ui.common.Eyebrow
import com.fenvazo.canon.ui.common.Rule
import com.fenvazo.canon.ui.theme.CanonColors

internal class HomeScreenItem(private val colors: CanonColors, private val graph: AppGraph, private val nav: Nav) {

    /**
     * The opt-in covers the FlowRow that lays out the hints at the end of the column.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun LazyItemScope.Content() {
        // A single left-aligned, top-arranged column with 20.dp side margins; the Spacers between
        // children set every vertical gap, so spacing changes belong in them.
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(16.dp))
            Brand()
            Spacer(Modifier.height(16.dp))
            Rule()
            Spacer(Modifier.height(28.dp))
            Eyebrow("Chinese Buddhist Canon")
            Spacer(Modifier.height(6.dp))
            Text("漢文大藏經", style = MaterialTheme.typography.displayMedium, color = colors.ink)
            Spacer(Modifier.height(8.dp))
            // The catalog tally is expected as "titles/fascicles"; any value that does not split
            // into exactly two parts drops the tally and shows the version alone.
            val counts = graph.catalog.counts.split('/')
            Text(
                text = buildString {
                    // An empty version string falls back to the literal "CBETA".
                    append(graph.catalog.cbetaVersion.ifEmpty { "CBETA" })
                    if (counts.size == 2) {
                        // A part that is not a plain integer, or is too big for Int, shows as 0.
                        // For example, "2471/10000" becomes "2,471 部 / 10,000 卷", with grouping
                        // from the default locale.
                        val titles = "%,d".format(counts[0].toIntOrNull() ?: 0)
                        val fascicles = "%,d".format(counts[1].toIntOrNull() ?: 0)
                        append(" · 收錄 $titles 部 / $fascicles 卷")
                    }
                },
                style = MaterialTheme.typography.bodyMedium,
                color = colors.muted,
            )
            Spacer(Modifier.height(20.dp))
            // The bar is at least 52.dp tall and fills the width, and the whole row is one button.
            // remember(nav) keeps the same click lambda across recompositions until a different
            // nav is passed. The semantics description gives screen readers the search hint.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .border(1.dp, colors.line)
                    .background(colors.sheet)
                    .clickable(role = Role.Button, onClick = remember(nav) { { nav.search() } })
                    .semantics { contentDescription = "搜尋經名、譯者或經文詞句" },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the hint text all the width the red block does not take, so the
                // block stays at its natural width on the right edge.
                Text(
                    "經名、譯者或經文詞句",
                    style = MaterialTheme.typography.bodyLarge,
                    color = colors.muted,
                    modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
                )
                // The same 52.dp minimum as the row keeps the red block at least as tall as the
                // bar.
                Box(
                    modifier = Modifier.heightIn(min = 52.dp).background(colors.red).padding(horizontal = 20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The 14.dp vertical padding and wider letter spacing size the label inside
                    // the red block.
                    Text("搜尋", style = MaterialTheme.typography.labelLarge.copy(letterSpacing = 3.sp), color = colors.onRed, modifier = Modifier.padding(vertical = 14.dp))
                }
            }
            Spacer(Modifier.height(10.dp))
            // Hints wrap onto new lines when they overflow the width, with 4.dp between hints and
            // no gap between lines.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                // The hints receive the same colors and nav, and the result is invoked with this
                // FlowRow's scope so that the hints become its children.
                HomeScreenSearchHints(colors, nav)(this)
            }
        }
    }
}
