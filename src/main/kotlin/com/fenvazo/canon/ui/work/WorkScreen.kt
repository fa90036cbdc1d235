/*
 * Shows one work's detail screen: a header item with the offline-pack panel, and for hosted works
 * a juan list, action buttons and a table of contents. WorkScreen gathers the work from the
 * catalog and several sources: the installed pack, the download row, the structure and the reading
 * progress. It hands the raw State holders to child composables, so those children read and write
 * the same values this screen reads. In this file, enqueueing a download and deleting the pack
 * happen only in the two confirmation dialogs, each launched on the screen's coroutine scope.
 * DownloadPanel is stateless and picks its text and buttons from the download state first, and
 * from the installed flag only when no transfer state applies.
 */
package com.fenvazo.canon.ui.work

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.WorkStructure
import com.fenvazo.canon.data.pack.DlState
import com.fenvazo.canon.data.pack.DownloadMachine
import com.fenvazo.canon.domain.StorageCap
import com.fenvazo.canon.domain.formatBytes
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.GhostButton
import com.fenvazo.canon.ui.common.RedButton
import com.fenvazo.canon.ui.common.TopBar
import com.fenvazo.canon.ui.theme.LocalCanon
import kotlinx.coroutines.launch

/**
 * 單部經典詳情：標頭、離線包狀態面板與經次目錄；下載與刪除前各有確認對話框。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WorkScreen(graph: AppGraph, nav: Nav, id: String) {
    val c = LocalCanon.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null when the catalog has no entry for id; the title bar and dialog text use safe calls for
    // that case, and the layout stops early below.
    val w = graph.catalog.work(id)
    // Each state is kept both as a State object and as a delegated var: the var is used here,
    // while the State object is passed to child composables so their writes show up in this
    // screen.
    val structureState = remember { mutableStateOf<WorkStructure?>(null) }
    var structure by structureState
    // Until the first emission, null reads as not installed, so the panel can briefly offer a
    // download.
    val installedState = graph.db.packs().installedFlow(id).collectAsState(initial = null)
    val installed by installedState
    // Null both before the first emission and when no download row exists for this work.
    val dlRow by graph.db.downloads().flow(id).collectAsState(initial = null)
    // Last-read juan for this work, or null when no progress is stored; reloaded by the effect
    // below whenever id or gen changes.
    val progressJuanState = remember { mutableStateOf<Int?>(null) }
    var progressJuan by progressJuanState
    // Controls the download dialog at the end of this function. Nothing in this function sets it
    // to true; confirmState is handed to WorkItemContent.
    val confirmState = remember { mutableStateOf(false) }
    var confirm by confirmState
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    // Read-only here; ExpandTocButton receives tocExpandedState, so a change there recomposes the
    // list below.
    val tocExpandedState = remember { mutableStateOf(false) }
    val tocExpanded by tocExpandedState

    // 安裝或更新會換 gen，據此重載結構與閱讀進度。
    val gen = installed?.gen
    // Keyed on gen as well as id. The installed flow starts at null, so this runs once with gen
    // null, then again on each emission that changes gen after install or update.
    LaunchedEffect(id, gen) {
        // A null structure makes the juan section show the download hint instead of the list and
        // table of contents.
        structure = graph.library.structure(id)
        progressJuan = graph.user.progress(id)?.juan
    }

    Column(Modifier.fillMaxSize()) {
        // The title falls back from alias to title to the raw id.
        TopBar(w?.alias ?: w?.title ?: id, onBack = nav::back)
        if (w == null) {
            Text("查無此經：$id", color = c.muted, modifier = Modifier.padding(20.dp))
            // Stops the layout for an unknown id. The dialogs below still compose, but nothing
            // shown here can open them.
            return@Column
        }
        // A missing download row decodes to Idle, so the panel falls through to the installed or
        // not-installed branch.
        val dl = dlRow?.let { DownloadMachine.decode(it.state, it.done, it.total, it.error) } ?: DlState.Idle

        // Header, juan list, buttons and table of contents share one lazy list, so only rows near
        // the viewport are composed.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 32.dp)) {
            // 標頭、六項資訊、卷次與離線包面板。
            item {
                // WorkItemContent returns a composable function that is invoked at once with this
                // item's LazyItemScope as receiver. The other item helpers below use the same
                // call-then-apply pattern.
                WorkItemContent(
                    w, c, dl, graph, scope, id, nav, installedState, structureState, ctx,
                    progressJuanState, confirmState, confirmDeleteState,
                )(this)
            }

            // Works that are not hosted show only the header item, with no juan section at all.
            if (w.hosted) {
                // Copied to a local val because structure is a delegated var, which cannot be
                // smart-cast after the null check.
                val s = structure
                item { Text("經次", style = MaterialTheme.typography.titleSmall) }
                if (s == null) {
                    item { Text("下載離線包後可瀏覽卷次與目錄", style = MaterialTheme.typography.bodySmall) }
                } else {
                    item { JuanFlowRowItem(s, c, nav, id, progressJuanState)(this) }
                    item {
                        Spacer(Modifier.height(14.dp))
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // WorkButtons gets the same progressJuanState as the juan row above,
                            // so both read one progress value.
                            WorkButtons(s, scope, graph, id, nav, ctx, w, progressJuanState)
                        }
                        Spacer(Modifier.height(18.dp))
                    }

                    // 目錄預設只列前 30 條，其餘須展開。
                    if (s.toc.isNotEmpty()) {
                        item { Text("目錄", style = MaterialTheme.typography.titleSmall) }
                        // Collapsed, only the first 30 entries are listed. Expanding has no way
                        // back short of leaving the screen.
                        val shown = if (tocExpanded) s.toc else s.toc.take(30)
                        // Items are keyed by index, so expanding only appends entries after index
                        // 29 and leaves the first 30 in place.
                        items(shown.size) { i ->
                            TocEntryItem(shown, nav, id, c)(this, i)
                        }
                        // The expand button appears only when there are more than 30 entries.
                        if (!tocExpanded && s.toc.size > 30) {
                            item {
                                ExpandTocButton(s, tocExpandedState)(this)
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirm clears the flag before launching, so the dialog closes at once while the enqueue
    // runs on the screen's scope. That scope is cancelled if the screen leaves composition. The
    // body estimates the installed size as StorageCap.EXPANSION times the pack bytes. When
    // packBytes is unknown, both figures show placeholders.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = {
            TextButton(onClick = { confirm = false; scope.launch { EnqueueWorkDownload(graph, id, w, ctx).enqueue() } }) { Text("確定") }
        },
        dismissButton = {
            TextButton(onClick = { confirm = false }) { Text("取消") }
        },
        title = { Text("確認") },
        text = {
            val sz = w?.packBytes?.let { formatBytes(it) } ?: "大小未知"
            val inst = w?.packBytes?.let { formatBytes(StorageCap.EXPANSION * it) } ?: "—"
            Text("《${w?.title}》離線包 $sz，安裝後約佔 $inst。下載後可在無網路時閱讀與檢索。")
        }
    )
    // Follows the same pattern as the download dialog: the flag is cleared first, then
    // DeleteInstalledWork runs on the screen's scope.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = { TextButton(onClick = { confirmDelete = false; scope.launch { DeleteInstalledWork(graph, id).delete() } }) { Text("刪除") } },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        title = { Text("刪除離線包") }, text = { Text("刪除後需重新下載才能離線閱讀與檢索。") }
    )
}

/**
 * Draws a labelled field: a 2dp rule in c.line with a 44dp minimum height, beside a column holding
 * the muted label above the caller's content.
 */
@Composable internal fun Info(label: String, modifier: Modifier, content: @Composable () -> Unit) {
    val c = LocalCanon.current
    Row(modifier.padding(vertical = 6.dp)) {
        Box(Modifier.width(2.dp).heightIn(min = 44.dp).background(c.line))
        Column(Modifier.padding(start = 12.dp, end = 0.dp)) {
            Text(label, color = c.muted, style = MaterialTheme.typography.labelMedium)
            content()
        }
    }
}

/**
 * Every action is a callback, and what shows comes only from the parameters and theme colors. The
 * when checks dl first. A queued, downloading, verifying, importing, paused or failed state
 * therefore hides the installed view even when the pack is installed.
 */
@Composable fun DownloadPanel(
    dl: DlState, installed: Boolean, updateAvailable: Boolean, bytes: Long?,
    onDownload: () -> Unit, onPause: () -> Unit, onCancel: () -> Unit, onDelete: () -> Unit
) {
    val c = LocalCanon.current
    Column(Modifier.fillMaxWidth().background(c.paperSoft).border(1.dp, c.lineSoft).padding(14.dp)) {
        when (dl) {
            is DlState.Queued, is DlState.Downloading -> {
                // A zero total would divide by zero, so the fraction falls back to 0. Overshoot is
                // clamped: done 150 of total 100 gives 1.5, which shows as 1.
                val frac = if (dl.total > 0) (dl.done.toFloat() / dl.total).coerceIn(0f, 1f) else 0f
                // Queued shares the progress bar and buttons with Downloading but shows no byte
                // counts in its label.
                val label = if (dl is DlState.Queued) "排隊中…" else "下載中 ${formatBytes(dl.done)} / ${formatBytes(dl.total)}"
                Text(label, color = c.ink, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                // The progress is passed as a lambda, so it is read when the bar draws.
                LinearProgressIndicator({ frac }, Modifier.fillMaxWidth(), color = c.red, trackColor = c.lineSoft)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    GhostButton("暫停", onPause)
                    GhostButton("取消", onCancel)
                }
            }
            is DlState.Verifying -> Text("校驗中…", color = c.ink, style = MaterialTheme.typography.bodyMedium)
            is DlState.Importing -> Text("安裝中…（逐卷寫入，完成前舊版仍可讀）", color = c.ink, style = MaterialTheme.typography.bodyMedium)
            is DlState.Paused -> {
                // Paused shows the byte counts but draws no progress bar.
                Text("已暫停 ${formatBytes(dl.done)} / ${formatBytes(dl.total)}", color = c.ink, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Resume reuses onDownload, so it goes through the same confirmation dialog as
                    // a fresh download.
                    RedButton("繼續", onDownload)
                    GhostButton("取消", onCancel)
                }
            }
            is DlState.Failed -> {
                // The failure reason from the decoded state is shown as given.
                Text("下載失敗：${dl.reason}", color = c.red, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    RedButton("重試", onDownload)
                    GhostButton("取消", onCancel)
                }
            }
            else -> when {
                // Reached for Idle and for any state not matched by the branches above.
                installed -> {
                    Text(if (updateAvailable) "已下載 · 有新版本資料（不會自動替換）" else "已下載，可離線閱讀與檢索",
                        color = c.ink, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The update button appears only when updateAvailable is true, while
                        // delete is offered whenever the pack is installed.
                        if (updateAvailable) RedButton("更新離線包", onDownload)
                        GhostButton("刪除離線包", onDelete)
                    }
                }
                else -> {
                    // An unknown size gives an empty suffix, so the label simply omits the size.
                    val size = bytes?.let { "（${formatBytes(it)}）" } ?: ""
                    Text("下載離線包$size，無網路時也能閱讀與檢索", color = c.ink, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(10.dp))
                    // Download stays disabled while the pack size is unknown. Resume and retry are
                    // not gated this way.
                    RedButton("下載離線包", onDownload, enabled = bytes != null)
                }
            }
        }
    }
}
