/*
 * Draws one tappable tile for each juan of a work, inside a flow row. Each tile opens the reader
 * at its juan through nav. The tile whose juan equals progressJuan gets a red border, and reading
 * that state here redraws the borders whenever it changes.
 */
package com.fenvazo.canon.ui.work

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.data.WorkStructure
import com.fenvazo.canon.domain.chineseNumber
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.theme.CanonColors

/**
 * The FlowRowScope receiver means this can only be called inside a FlowRow, which wraps the
 * fixed-width tiles onto new lines.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.JuanButtons(
    structure: WorkStructure, colors: CanonColors, nav: Nav,
    id: String, progressJuan: MutableState<Int?>,
) {
    // One fixed-width tile per juan, in the order structure.juans lists them. An empty list draws
    // no tiles.
    for (j in structure.juans) {
        // The 48dp minimum height keeps each tile a full-size tap target, and the fixed width
        // keeps the tiles in even columns.
        Box(
            Modifier
                .width(76.dp)
                .heightIn(min = 48.dp)
                .background(colors.sheet)
                .border(
                    1.dp,
                    if (j == progressJuan.value) colors.red else colors.lineSoft,
                )
                .clickable(role = Role.Button) { nav.reader(id, j) },
            contentAlignment = Alignment.Center,
        ) {
            // The label is 卷 followed by chineseNumber of the juan, so it uses the same numbering
            // as WorkButtons.
            Text("卷${chineseNumber(j)}", color = colors.ink, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
