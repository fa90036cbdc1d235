/*
 * Lays out a work's juan buttons in a wrapping row inside a lazy list. It passes the work
 * structure, colors, navigation, work id and progress state to JuanButtons, which draws the
 * buttons themselves.
 */
package com.fenvazo.canon.ui.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.fenvazo.canon.data.WorkStructure
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.theme.CanonColors

/** 列表项：以 FlowRow 排列各卷按钮，横纵间距 8dp。 */
internal class JuanFlowRowItem(
    private val structure: WorkStructure,
    private val colors: CanonColors,
    private val nav: Nav,
    private val id: String,
    private val progressJuan: MutableState<Int?>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // progressJuan is passed as the mutable state itself, so JuanButtons can read or
            // change it.
            JuanButtons(
                structure = structure,
                colors = colors,
                nav = nav,
                id = id,
                progressJuan = progressJuan,
            )
        }
    }
}
