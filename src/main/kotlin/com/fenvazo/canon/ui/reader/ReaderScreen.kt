/*
 * Shows one juan of a work and lets the reader move around it. Loading is keyed on the juan number
 * and a reload counter: goJuan and the retry button bump the counter, and the effect clears old
 * state, fetches the juan, builds display items and a line index, then picks the block to
 * highlight. Each load gets its own LazyListState that opens at that block. The scroll position is
 * saved to user progress once scrolling pauses for 400 ms and again when the list leaves
 * composition. Bottom sheets for contents, settings, paragraph actions and dictionary lookup open
 * and close through small nullable state values.
 */
package com.fenvazo.canon.ui.reader

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.UserRepository
import com.fenvazo.canon.data.WorkStructure
import com.fenvazo.canon.domain.Citation
import com.fenvazo.canon.domain.FontSteps
import com.fenvazo.canon.domain.LbIndex
import com.fenvazo.canon.domain.Plain
import com.fenvazo.canon.domain.ReaderItem
import com.fenvazo.canon.domain.ReaderLayout
import com.fenvazo.canon.domain.Settings
import com.fenvazo.canon.domain.ThemeMode
import com.fenvazo.canon.domain.chineseNumber
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.GhostButton
import com.fenvazo.canon.ui.common.Loading
import com.fenvazo.canon.ui.common.RetryScreen
import com.fenvazo.canon.ui.common.RowItem
import com.fenvazo.canon.ui.common.TopBar
import com.fenvazo.canon.ui.dict.LookupSheet
import com.fenvazo.canon.ui.theme.LocalCanon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 換卷：清掉目標與高亮（[lb] 為目錄跳轉的行號），改卷號並重載。 */
internal fun goJuan(
    targetLb: MutableState<String?>, highlightBlock: MutableIntState,
    juanNo: MutableIntState, reloadKey: MutableIntState, juan: Int, lb: String? = null,
) {
    targetLb.value = lb
    // Resetting to -1 makes the next load look up the block from targetLb instead of keeping the
    // old highlight.
    highlightBlock.intValue = -1
    juanNo.intValue = juan
    // 同卷跳轉也要重載，才會落到新的 lb。
    reloadKey.intValue++
}

/**
 * 閱讀器：一卷正文（開在 [lb] 或 [block] 並高亮；"" 與 -1 表示無），前後卷、目錄、
 * 閱讀設定，段落長按可加書籤、複製引用、查辭典；閱讀進度隨捲動與離開保存。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(graph: AppGraph, nav: Nav, settings: Settings, id: String, juan: Int, lb: String, block: Int) {
    val c = LocalCanon.current
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val work = graph.catalog.work(id)
    val juanNo = remember { mutableIntStateOf(juan) }
    // An empty lb is stored as null, so the load effect and goJuan deal with a single no-target
    // value.
    val targetLb = remember { mutableStateOf<String?>(lb.ifEmpty { null }) }
    val highlightBlock = remember { mutableIntStateOf(block) }
    val reloadKey = remember { mutableIntStateOf(0) }
    // Once a load finishes, exactly one of loaded and failed is set; both null means a load is in
    // progress.
    var loaded by remember { mutableStateOf<Loaded?>(null) }
    var failed by remember { mutableStateOf<String?>(null) }
    var structure by remember { mutableStateOf<WorkStructure?>(null) }
    // 開著的面板："toc" / "settings"；長按的段落；查辭典的段落文字。
    var sheet by remember { mutableStateOf<String?>(null) }
    var picked by remember { mutableStateOf<ReaderItem?>(null) }
    var lookup by remember { mutableStateOf<String?>(null) }

    // The structure loads once per work id, apart from the juan body, so the contents sheet and
    // the prev/next fallback may briefly lack it.
    LaunchedEffect(id) { structure = graph.library.structure(id) }
    LaunchedEffect(juanNo.intValue, reloadKey.intValue) {
        // Clearing both first shows Loading on every reload, retries included.
        loaded = null; failed = null
        graph.library.juan(id, juanNo.intValue).fold({ j ->
            val l = Loaded(j, ReaderLayout.items(j.blocks), LbIndex(j.blocks))
            // block 比 lb 準（進度與書籤兩者皆給），否則按 lb 找所在 block。
            highlightBlock.intValue = highlightBlock.intValue.takeIf { it >= 0 }
                ?: l.lbIndex.blockFor(targetLb.value) ?: -1
            // loaded is assigned after the highlight, so the list state created from it opens on
            // the right item.
            loaded = l
        }, { failed = it.message.orEmpty() })
    }

    val l = loaded
    // The title falls back from the loaded juan to the catalog entry to the bare id, so the bar
    // has text before loading ends.
    val title = l?.juan?.workTitle ?: work?.title ?: id
    val byline = l?.juan?.byline ?: work?.byline.orEmpty()
    fun lbOf(l: Loaded, b: Int) = l.lbIndex.lbForBlock(l.juan.blocks, b).orEmpty()

    Column(Modifier.fillMaxSize()) {
        TopBar("$title 卷${chineseNumber(juanNo.intValue)}", onBack = nav::back)
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton({ sheet = "toc" }) { Text("目錄", color = c.red) }
            TextButton({ sheet = "settings" }) { Text("字級・主題・行號", color = c.red) }
        }
        when {
            failed != null -> RetryScreen(
                "無法載入此卷",
                "此卷尚未下載，也不在最近閱讀的快取中；請連網後重試。\n\n（$failed）",
            ) { reloadKey.intValue++ }
            l == null -> Loading()
            else -> {
                val jn = juanNo.intValue
                // 每次載入一個新狀態，開在目標條目。
                val list = remember(l) {
                    // remember(l) creates a fresh state for each load, placed at the item of the
                    // highlighted block or at 0, so scroll position is never carried across juans.
                    LazyListState(highlightBlock.intValue.takeIf { it >= 0 }?.let { ReaderLayout.itemFor(l.items, it) } ?: 0)
                }
                fun save() {
                    // An out-of-range first index falls back to the last item; with no items at
                    // all nothing is saved.
                    val top = l.items.getOrNull(list.firstVisibleItemIndex) ?: l.items.lastOrNull() ?: return
                    val offset = list.firstVisibleItemScrollOffset
                    // Launched on the graph's scope rather than the screen's, which is cancelled
                    // on leaving composition, so the save from onDispose can still run.
                    graph.scope.launch { graph.user.saveProgress(id, title, jn, top.block, offset, lbOf(l, top.block)) }
                }
                LaunchedEffect(list) {
                    // collectLatest restarts the 400 ms delay on every scroll change, so progress
                    // is written only after scrolling pauses.
                    snapshotFlow { list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset }
                        .collectLatest { delay(400); save() }
                }
                // Also saves when the list is disposed, on leaving or on a new load, which catches
                // a last scroll inside the 400 ms window.
                DisposableEffect(list) { onDispose { save() } }

                val js = structure?.juans.orEmpty()
                val k = js.indexOf(jn).takeIf { it >= 0 }
                // Links given by the juan itself win; otherwise neighbours come from the structure
                // list. Example: juans [1, 2, 4] with jn 2 give prev 1 and next 4.
                val prev = l.juan.prev ?: k?.let { js.getOrNull(it - 1) }
                val next = l.juan.next ?: k?.let { js.getOrNull(it + 1) }
                // percent returns a percentage, so 130 becomes a scale of 1.3.
                val scale = FontSteps.percent(settings.fontStep) / 100f
                LazyColumn(Modifier.fillMaxSize(), state = list,
                    contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 40.dp)) {
                    items(l.items.size) { i ->
                        val item = l.items[i]
                        ReaderBlock(item, c, scale, settings.lineNumbers,
                            highlighted = item.block == highlightBlock.intValue,
                            onTap = {}, onLongPress = { picked = item })
                    }
                    item {
                        // The navigation row is one extra item after the last block, so it scrolls
                        // with the text.
                        ReaderNavItem(graph, l, c, prev, next, targetLb, highlightBlock, juanNo, reloadKey)(this)
                    }
                }
            }
        }
    }

    if (sheet == "toc") ModalBottomSheet({ sheet = null }, containerColor = c.sheet) {
        val s = structure
        // Closes the sheet, then jumps through goJuan, which reloads even when the juan is
        // unchanged.
        val pick = { j: Int, lb: String? -> sheet = null; goJuan(targetLb, highlightBlock, juanNo, reloadKey, j, lb) }
        val rows = TocJuanItem(s?.juans.orEmpty(), juanNo.intValue, c, pick)
        LazyColumn(Modifier.padding(horizontal = 20.dp)) {
            item { with(TocTitleContent(c)) { invoke() } }
            // Until the structure arrives, the sheet shows a spinner and both item counts are
            // zero.
            if (s == null) item { Loading() }
            items(s?.juans.orEmpty().size) { i -> with(rows) { invoke(i) } }
            items(s?.toc.orEmpty().size) { i -> TocItemContent(s!!.toc, juanNo.intValue, pick, c, i) }
        }
    }

    if (sheet == "settings") ModalBottomSheet({ sheet = null }, containerColor = c.sheet) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text("主題", color = c.muted, style = MaterialTheme.typography.labelMedium)
            for (m in ThemeMode.entries) {
                RowItem(m.label, null, if (m == settings.theme) "目前" else null) { scope.launch { ThemeSaver(graph, m)() } }
            }
            Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val f = settings.fontStep
                // The buttons disable at the ends of the FontSteps range, so smaller and larger
                // are only invoked inside it.
                GhostButton("字小", { scope.launch { FontStepSaver(graph, FontSteps.smaller(f))() } }, enabled = FontSteps.canShrink(f))
                Text("${FontSteps.percent(f)}%", color = c.ink, style = MaterialTheme.typography.bodyLarge)
                GhostButton("字大", { scope.launch { FontStepSaver(graph, FontSteps.larger(f))() } }, enabled = FontSteps.canGrow(f))
            }
            RowItem("行號", null, if (settings.lineNumbers) "開" else "關") {
                scope.launch { LineNumbersSaver(graph, !settings.lineNumbers)() }
            }
        }
    }

    val p = picked
    // The action sheet needs the loaded juan for line numbers, so a picked paragraph only shows
    // while one is loaded.
    if (p != null && l != null) ModalBottomSheet({ picked = null }, containerColor = c.sheet) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            // The picked block's line number is shared by the bookmark and the citation.
            val at = lbOf(l, p.block)
            RowItem("加入書籤", UserRepository.excerpt(p.source), null) {
                picked = null
                scope.launch {
                    graph.user.addBookmark(id, title, juanNo.intValue, p.block, p.source, at)
                    // Room 可能在其執行緒上恢復；Toast 須回主執行緒。
                    withContext(Dispatchers.Main) { Toast.makeText(ctx, "已加入書籤", Toast.LENGTH_SHORT).show() }
                }
            }
            RowItem("複製引用", null, null) {
                picked = null
                // The citation is built from the title, byline, work id, current juan, line number
                // and the API base address.
                clipboard.setText(AnnotatedString(Citation.format(title, byline, id, juanNo.intValue, at, graph.api.base)))
                Toast.makeText(ctx, "已複製引用", Toast.LENGTH_SHORT).show()
            }
            // The dictionary sheet gets the paragraph as plain text, not its marked-up source.
            RowItem("查辭典", null, null) { picked = null; lookup = Plain.rawText(p.source) }
        }
    }

    val q = lookup
    if (q != null) ModalBottomSheet({ lookup = null }, containerColor = c.sheet) {
        // Choosing a result closes the sheet and opens the dictionary page for it.
        LookupSheet(graph, q) { lookup = null; nav.dict(it) }
    }
}
