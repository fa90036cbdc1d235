/*
 * Adds a work's reading and external-link buttons to an enclosing flow row. When progressJuan
 * holds a juan, the red button launches continueReading on the given scope, which reads the saved
 * progress and opens the reader at the stored spot. Otherwise the red button opens the reader at
 * the structure's first juan. The ghost button opens the work's CBETA Online page through an
 * ACTION_VIEW intent.
 */
package com.fenvazo.canon.ui.work

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.WorkStructure
import com.fenvazo.canon.domain.CatalogWork
import com.fenvazo.canon.domain.chineseNumber
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.GhostButton
import com.fenvazo.canon.ui.common.RedButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.WorkButtons(
    structure: WorkStructure?, scope: CoroutineScope, graph: AppGraph,
    id: String, nav: Nav, ctx: Context, w: CatalogWork,
    progressJuan: MutableState<Int?>,
) {
    // With no structure or an empty juan list this falls back to juan 1; juans starting at 3 give
    // firstJuan 3.
    val firstJuan = structure?.juans?.firstOrNull() ?: 1
    // Reading the state during composition makes a change to progressJuan recompose and swap which
    // red button is shown.
    val pj = progressJuan.value
    if (pj != null) {
        // pj is captured here, so the launched coroutine resumes the juan printed on the label
        // even if progressJuan changes before it runs.
        RedButton(
            "繼續閱讀 卷${chineseNumber(pj)}",
            { scope.launch { continueReading(graph, id, nav, pj) } },
        )
    } else {
        // No saved juan means no stored position to look up, so this navigates at once without a
        // coroutine.
        RedButton("從卷${chineseNumber(firstJuan)}開始閱讀", { nav.reader(id, firstJuan) })
    }
    GhostButton("CBETA Online", {
        // runCatching swallows any exception from startActivity, such as no app handling the view
        // intent, so the tap does nothing instead of crashing.
        runCatching {
            ctx.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://cbetaonline.dila.edu.tw/zh/${w.id}")
                )
            )
        }
    })
}

/** 繼續閱讀：讀已存進度，於該卷的 lb / 段開閱讀器。 */
private suspend fun continueReading(graph: AppGraph, id: String, nav: Nav, juan: Int) {
    // Progress is read again here, so the lb and block come from the record as it stands when the
    // button is tapped.
    val p = graph.user.progress(id)
    // Navigation must run on the main thread, whichever thread the read resumed on. The saved spot
    // is used only while it is still on the juan the button names.
    withContext(Dispatchers.Main.immediate) {
        if (p != null && p.juan == juan) nav.reader(id, juan, p.lb, p.block) else nav.reader(id, juan)
    }
}
