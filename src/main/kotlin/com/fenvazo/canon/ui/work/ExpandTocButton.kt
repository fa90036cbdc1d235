/*
 * Draws a ghost button in a lazy list item that shows how many table-of-contents entries exist and
 * sets the shared expanded flag when tapped. The caller owns that MutableState and decides from it
 * whether to show the full list.
 */
package com.fenvazo.canon.ui.work

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenvazo.canon.data.WorkStructure
import com.fenvazo.canon.ui.common.GhostButton

internal class ExpandTocButton(
    private val structure: WorkStructure,
    private val tocExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A click only ever sets the flag to true, so the button cannot collapse the list again.
        GhostButton(
            "展開全部 ${structure.toc.size} 條",
            onClick = { tocExpanded.value = true },
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}
