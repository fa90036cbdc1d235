/*
 * Builds the screens of the "Me" area: a hub that links to bookmarks, downloads, the dictionary,
 * settings and about, plus the screens behind several of those links. Each screen collects its
 * data from database, user or dictionary flows with collectAsState, starting from an empty list or
 * null, so the first frame is drawn empty and fills in when the flow emits. Row buttons launch
 * their work in a scope from rememberCoroutineScope, which is cancelled when the screen leaves
 * composition. Storage and cache sizes are read on Dispatchers.IO inside a LaunchedEffect and
 * written into long state holders, which shows 0 until the read returns. Choice and Section are
 * shared building blocks for options and titled text blocks.
 */
package com.fenvazo.canon.ui.me

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.db.BookmarkEntity
import com.fenvazo.canon.data.db.DownloadEntity
import com.fenvazo.canon.data.db.InstalledWorkEntity
import com.fenvazo.canon.data.pack.DlState
import com.fenvazo.canon.data.pack.DownloadMachine
import com.fenvazo.canon.domain.Settings
import com.fenvazo.canon.domain.chineseNumber
import com.fenvazo.canon.domain.formatBytes
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.EmptyText
import com.fenvazo.canon.ui.common.Eyebrow
import com.fenvazo.canon.ui.common.GhostButton
import com.fenvazo.canon.ui.common.RedButton
import com.fenvazo.canon.ui.common.RowItem
import com.fenvazo.canon.ui.common.Rule
import com.fenvazo.canon.ui.common.SectionHead
import com.fenvazo.canon.ui.common.TopBar
import com.fenvazo.canon.ui.theme.CanonColors
import com.fenvazo.canon.ui.theme.LocalCanon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each string pairs a group of libraries with their licence, as plain display text.
 */
internal val LIBS = listOf(
    "Kotlin / kotlinx.coroutines / kotlinx.serialization — Apache 2.0",
    "AndroidX: Jetpack Compose, Material 3, Navigation, Room, WorkManager, DataStore, Lifecycle — Apache 2.0",
    "OkHttp / Okio — Apache 2.0",
)

/**
 * Hub screen: a header, a bookmark entry showing the live count, four navigation rows and a
 * footer, each as its own lazy item.
 */
@Composable
fun MeScreen(graph: AppGraph, nav: Nav) {
    // Both lists start empty and fill in once their flows emit.
    val bookmarks by graph.user.bookmarks.collectAsState(emptyList())
    // Kept as a State object instead of being unwrapped with by, so the State itself is handed to
    // DownloadsRowItem below.
    val installed = graph.db.packs().installedFlow().collectAsState(emptyList())
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
        item { MeHeader() }
    item { BookmarkEntry(nav, bookmarks) }
    // with makes the DownloadsRowItem instance the receiver, so Content() resolves against it; the
    // three rows below follow the same pattern.
    item { with(DownloadsRowItem(nav, installed)) { Content() } }
    item { with(DictRowItem(nav)) { Content() } }
    item { with(SettingsRowItem(nav)) { Content() } }
    item { with(AboutRowItem(nav)) { Content() } }
    item { MeFooter() }
    }
}

/** 書籤 — lists the user's bookmarks. */
@Composable
fun BookmarksScreen(graph: AppGraph, nav: Nav) {
    val c = LocalCanon.current
    // Delete actions run in this scope, so a deletion still running is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val list by graph.user.bookmarks.collectAsState(emptyList())
    Column(modifier = Modifier.fillMaxSize()) {
        TopBar("書籤", nav::back)
        // Bottom padding only, so the first row starts right under the TopBar.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            // An empty list adds no rows, so the placeholder is the only item.
            if (list.isEmpty()) {
                item { EmptyBookmarks() }
            }
            // Bookmark ids must be unique, since LazyColumn rejects duplicate keys.
            items(list.size, ItemKeyAt({ (it as BookmarkEntity).id }, list), ItemContentTypeAt(NullContentType, list)) { i -> BookmarkRow(list[i], nav, c, scope, graph) }
        }
    }
}

/** 下載管理 — active downloads, the dictionary and installed packs. */
@Composable
fun DownloadsScreen(graph: AppGraph, nav: Nav) {
    val c = LocalCanon.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State object because DictionarySection takes the whole State; the active list
    // below reads its current value.
    val rows = graph.db.downloads().all().collectAsState(emptyList())
    // Unwrapped with by because the value serves as a LaunchedEffect key and as the list for the
    // installed rows.
    val installed by graph.db.packs().installedFlow().collectAsState(emptyList())
    // Null until the flow emits its first version.
    val dictVersion = graph.dict.installedVersion.collectAsState(null)
    // Total storage is computed on the IO dispatcher and recomputed whenever the
    // installed packs or the dictionary version change.
    var total by remember { mutableLongStateOf(0L) }
    // A change to either key cancels a computation still running and starts a new one; the header
    // shows 0 until the first result arrives.
    LaunchedEffect(installed, dictVersion.value) { total = withContext(Dispatchers.IO) { computeDownloadTotal(graph) } }
    // Read on every recomposition and handed to each installed row.
    val currentDv = graph.catalog.dataVersion()
    // Every state other than "installed" counts as active, so a row in any other state stays in
    // this section.
    val active = rows.value.filter { it.state != "installed" }
    // Section order is fixed: storage header, then active downloads, then the dictionary, then
    // installed packs.
    Column(modifier = Modifier.fillMaxSize()) {
        TopBar("下載管理", nav::back)
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            // Shows the running total, which is 0 until the first IO computation returns.
            item { DownloadsHeader(c, total) }
            // The "下載中" title and its rows appear only when some row is not installed; for three
            // rows with one "installed", two rows are listed.
            if (active.isNotEmpty()) {
                item { ActiveSectionTitle() }
                // Keys get an "a-" prefix here and an "i-" prefix below, so one workId can sit in
                // both lists without a duplicate-key crash in the LazyColumn.
                items(active, key = { "a-${it.id}" }) { row -> ActiveDownloadRow(row, c, scope, graph, ctx) }
            }
            // Unlike the active section, the dictionary title and section are always present.
            item { DictionarySectionTitle() }
            // Receives the full downloads State and the dictionary version State rather than their
            // current values.
            item { with(DictionarySection(graph, rows, c, scope, ctx, dictVersion)) { invoke() } }
            item { InstalledSectionTitle() }
            // The placeholder sits under the installed title; an empty list adds no rows after it.
            if (installed.isEmpty()) {
                item { EmptyInstalled() }
            }
            // The "i-" prefix keeps these keys apart from the active rows' "a-" keys for the same
            // workId.
            items(installed, key = { "i-${it.workId}" }) { pack -> InstalledRow(pack, currentDv, nav, c, scope, graph) }
        }
    }
}

/** 設定 — settings, with the cache size loaded in the background. */
@Composable
fun SettingsScreen(graph: AppGraph, nav: Nav, s: Settings) {
    val c = LocalCanon.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Passed down as the MutableLongState itself, so SettingsContent reads longValue and hands the
    // same holder to ClearCacheAction.
    val cache = remember { mutableLongStateOf(0L) }
    // Keyed on Unit, so this runs once per entry into composition; the size shows 0 until the IO
    // work returns.
    LaunchedEffect(Unit) { cache.longValue = withContext(Dispatchers.IO) { CacheSizeReader(graph).read() } }
    Column(modifier = Modifier.fillMaxSize()) {
        TopBar("設定", nav::back)
        // Uniform 20dp padding on all sides, unlike the list screens that pad only start, end and
        // bottom.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp)) {
            // The whole settings form is one lazy item.
            item { SettingsContent(c, scope, s, cache, graph, ctx) }
        }
    }
}

/** A bordered option with radio-button semantics and a spoken selection state. */
@Composable
internal fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // clickable comes before padding in the modifier chain, so the horizontal padding lies inside
    // the tap area and the whole box responds.
    val c = LocalCanon.current
    // Kept at least 48dp tall as a touch target; the border, fill and text colour all follow the
    // selection.
    Box(
        Modifier
            .heightIn(min = 48.dp)
            .border(1.dp, if (selected) c.red else c.line)
            .background(if (selected) c.mark else c.sheet)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp)
            // stateDescription keeps the label as the spoken name and announces the selection.
            .semantics { stateDescription = if (selected) "已選" else "未選" },
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (selected) c.red else c.ink, style = MaterialTheme.typography.bodyMedium) }
}

/** 關於 — about the app, including the open-source libraries it uses. */
@Composable
fun AboutScreen(graph: AppGraph, nav: Nav) {
    val c = LocalCanon.current
    val ctx = LocalContext.current
    Column(modifier = Modifier.fillMaxSize()) {
        TopBar("關於", nav::back)
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp)) {
            // AboutScreenContent is built from the colours, graph and context, then its Content()
            // is called with that instance as receiver.
            item { with(AboutScreenContent(c, graph, ctx)) { Content() } }
        }
    }
}

/**
 * Emits a title, body and rule without a wrapping container, so their arrangement comes from the
 * caller's layout.
 */
@Composable
internal fun Section(title: String, body: String) {
    val c = LocalCanon.current
    // Marked as a heading so screen readers can jump from section to section.
    Text(title, modifier = Modifier.padding(top = 12.dp).semantics { heading() }, color = c.ink, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(6.dp))
    Text(body, color = c.ink, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(8.dp))
    // Closes each section with a rule, so consecutive sections are separated.
    Rule(true)
}

/** 我的頁首。 */
@Composable
private fun MeHeader() {
    // Padding sets the gap above the first entry and below the title.
    Column(Modifier.padding(top = 24.dp, bottom = 8.dp)) {
        Eyebrow("Me")
        Text("我的", color = LocalCanon.current.ink, style = MaterialTheme.typography.headlineMedium)
    }
}

@Composable
private fun BookmarkEntry(nav: Nav, bookmarks: List<BookmarkEntity>) {
    // Shows the count with the 則 suffix, for example three bookmarks give "3 則"; a tap navigates
    // to the "bookmarks" route.
    RowItem("書籤", "閱讀時長按段落加入", "${bookmarks.size} 則", { nav.go("bookmarks") })
}

@Composable
private fun MeFooter() {
    // Attribution line, muted and set 24dp below the last entry.
    Text("經文資料來自 CBETA 電子佛典集成", color = LocalCanon.current.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 24.dp))
}

@Composable
private fun EmptyBookmarks() {
    // Tells the user how to add a bookmark, since the list has no add button.
    EmptyText("尚無書籤。閱讀時長按段落即可加入。")
}

/** 書籤列：點擊回到該卷該處，右側刪除。 */
@Composable
private fun BookmarkRow(b: BookmarkEntity, nav: Nav, c: CanonColors, scope: CoroutineScope, graph: AppGraph) {
    // The whole row opens the bookmark; the delete button inside it takes its own clicks.
    Row(Modifier.fillMaxWidth().clickable(onClick = BookmarkOpenAction(nav, b)).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(b.workTitle, color = c.ink, style = MaterialTheme.typography.titleMedium)
            // The juan number passes through chineseNumber and gets the 卷 prefix.
            Text("卷${chineseNumber(b.juan)}", color = c.muted, style = MaterialTheme.typography.labelMedium)
            // The excerpt line is left out when the excerpt is empty and is capped at two lines
            // otherwise.
            if (b.excerpt.isNotEmpty()) Text(b.excerpt, color = c.ink, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
        }
        // The delete action gets the screen's scope, so its work is tied to this screen.
        GhostButton("刪除", BookmarkDeleteAction(scope, graph, b))
    }
    Rule(true)
}

/** 離線包佔用：packs 目錄下的檔案總大小（與儲存上限所計相同）。 */
private fun computeDownloadTotal(graph: AppGraph): Long = graph.packStore.totalBytes()

@Composable
private fun ActiveSectionTitle() {
    SectionHead("Downloading", "下載中", Modifier.padding(top = 12.dp))
}

@Composable
private fun DictionarySectionTitle() {
    SectionHead("Dictionary", "辭典包", Modifier.padding(top = 12.dp))
}

@Composable
private fun InstalledSectionTitle() {
    SectionHead("Installed", "已下載", Modifier.padding(top = 12.dp))
}

/** 下載中的一列：進度與暫停／繼續／重試／取消。 */
@Composable
private fun ActiveDownloadRow(e: DownloadEntity, c: CanonColors, scope: CoroutineScope, graph: AppGraph, ctx: Context) {
    // The stored state string, byte counters and error are decoded into one DlState that drives
    // the label, progress bar and buttons.
    val st = DownloadMachine.decode(e.state, e.done, e.total, e.error)
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Text(e.title, color = c.ink, style = MaterialTheme.typography.titleMedium)
        // Any DlState not listed gives an empty label.
        val label = when (st) {
            is DlState.Queued -> "排隊中…"
            is DlState.Downloading -> "下載中 ${formatBytes(st.done)} / ${formatBytes(st.total)}"
            is DlState.Paused -> "已暫停 ${formatBytes(st.done)} / ${formatBytes(st.total)}"
            is DlState.Verifying -> "校驗中…"
            is DlState.Importing -> "安裝中…"
            is DlState.Failed -> "下載失敗：${st.reason}"
            else -> ""
        }
        // Only a failure turns the label red; every other state uses the muted colour.
        Text(label, color = if (st is DlState.Failed) c.red else c.muted, style = MaterialTheme.typography.bodyMedium)
        // The bar shows for queued, downloading and paused rows, with its fraction taken from the
        // decoded state by DownloadFraction.
        if (st is DlState.Queued || st is DlState.Downloading || st is DlState.Paused) {
            Spacer(Modifier.height(6.dp))
            LinearProgressIndicator(DownloadFraction(st), Modifier.fillMaxWidth(), color = c.red, trackColor = c.lineSoft)
        }
        // Verifying and importing rows show no buttons at all, not even cancel.
        if (st !is DlState.Verifying && st !is DlState.Importing) {
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Paused and failed rows both use EnqueueDownload, so resume and retry are the
                // same action with different labels.
                when (st) {
                    is DlState.Queued, is DlState.Downloading -> GhostButton("暫停", PauseDownload(scope, graph, e))
                    is DlState.Paused -> RedButton("繼續", EnqueueDownload(scope, graph, e, ctx))
                    is DlState.Failed -> RedButton("重試", EnqueueDownload(scope, graph, e, ctx))
                    else -> {}
                }
                // Cancel appears in every state that reaches this row, next to any pause, resume
                // or retry button.
                GhostButton("取消", CancelDownload(scope, graph, e))
            }
        }
    }
    Rule(true)
}

@Composable
private fun EmptyInstalled() {
    EmptyText("尚未下載任何離線包。")
}

/** 已下載的一部：點擊開啟作品；資料版本與目前不同時標「有新版本」。 */
@Composable
private fun InstalledRow(w: InstalledWorkEntity, currentDv: String, nav: Nav, c: CanonColors, scope: CoroutineScope, graph: AppGraph) {
    // Tapping the row opens the work; the delete button inside handles its own clicks.
    Row(Modifier.fillMaxWidth().clickable(onClick = OpenWorkAction(nav, w)).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(w.title, color = c.ink, style = MaterialTheme.typography.titleMedium)
            // Size on disk and the pack's data version appear together in one muted line.
            Text("${formatBytes(w.diskBytes)} · ${w.dataVersion}", color = c.muted, style = MaterialTheme.typography.labelMedium)
            // Any mismatch counts, so a pack at "3" is flagged when the catalog reports "4", and
            // also when it reports "2".
            if (w.dataVersion != currentDv) Text("有新版本", color = c.red, style = MaterialTheme.typography.labelMedium)
        }
        // Deletion runs in the screen's scope with the installed work entity.
        GhostButton("刪除", DeleteInstalledWork(scope, graph, w))
    }
    Rule(true)
}

/** 設定內容：主題、字號、儲存上限、快取。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettingsContent(c: CanonColors, scope: CoroutineScope, s: Settings, cache: MutableLongState, graph: AppGraph, ctx: Context) {
    // One spacing value serves both axes of every FlowRow, so options stay 8dp apart across and
    // between wrapped lines.
    val gap = Arrangement.spacedBy(8.dp)
    Text("主題", color = c.ink, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    // Theme options come from SettingsChoices, whose Content() is called with the instance as
    // receiver.
    FlowRow(horizontalArrangement = gap, verticalArrangement = gap) { with(SettingsChoices(s, scope, graph)) { Content() } }
    Spacer(Modifier.height(20.dp))
    Text("字號", color = c.ink, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    // Font-step and storage-cap options are drawn by calling each holder's invoke() with the
    // holder as receiver.
    FlowRow(horizontalArrangement = gap, verticalArrangement = gap) { with(FontStepChoices(s, scope, graph)) { invoke() } }
    Spacer(Modifier.height(20.dp))
    Text("離線包儲存上限", color = c.ink, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    FlowRow(horizontalArrangement = gap, verticalArrangement = gap) { with(StorageCapChoices(s, scope, graph)) { invoke() } }
    Spacer(Modifier.height(20.dp))
    Text("快取", color = c.ink, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    // Shows the formatted size from the shared holder, 0 until the IO read in SettingsScreen
    // returns.
    Text("線上經文快取 ${formatBytes(cache.longValue)}", color = c.muted, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(8.dp))
    // The action is built and invoked inside a coroutine in the screen's scope, and receives the
    // same holder that feeds the size line above.
    GhostButton("清除快取", { scope.launch { ClearCacheAction(ctx, graph, cache)() } })
}
