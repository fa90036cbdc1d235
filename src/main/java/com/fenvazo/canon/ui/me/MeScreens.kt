package com.fenvazo.canon.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.fenvazo.canon.domain.Settings
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.Rule
import com.fenvazo.canon.ui.common.TopBar
import com.fenvazo.canon.ui.theme.LocalCanon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val LIBS = listOf(
    "Kotlin / kotlinx.coroutines / kotlinx.serialization — Apache 2.0",
    "AndroidX: Jetpack Compose, Material 3, Navigation, Room, WorkManager, DataStore, Lifecycle — Apache 2.0",
    "OkHttp / Okio — Apache 2.0",
)

@Composable
fun MeScreen(graph: AppGraph, nav: Nav) {
    // Both lists start empty and fill in once their flows emit.
    val bookmarks by graph.user.bookmarks.collectAsState(emptyList())
    val installed by graph.db.packs().installedFlow().collectAsState(emptyList())
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
        item { MeHeader() }
    item { BookmarkEntry(nav, bookmarks) }
    item { InstalledEntry(nav, installed) }
    item { DownloadEntry(nav) }
    item { SettingsEntry(nav) }
    item { AboutEntry(nav) }
    item { MeFooter() }
    }
}

/** 書籤 — lists the user's bookmarks. */
@Composable
fun BookmarksScreen(graph: AppGraph, nav: Nav) {
    val c = LocalCanon.current
    val scope = rememberCoroutineScope()
    val list by graph.user.bookmarks.collectAsState(emptyList())
    Column(modifier = Modifier.fillMaxSize()) {
        TopBar("書籤", nav::back)
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            // An empty list adds no rows, so the placeholder is the only item.
            if (list.isEmpty()) {
                item { EmptyBookmarks() }
            }
            // Bookmark ids must be unique, since LazyColumn rejects duplicate keys.
            items(list, key = { it.id }) { bookmark -> BookmarkRow(bookmark, nav, c, scope, graph) }
        }
    }
}

/** 下載管理 — active downloads, the dictionary and installed packs. */
@Composable
fun DownloadsScreen(graph: AppGraph, nav: Nav) {
    val c = LocalCanon.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val rows by graph.db.downloads().all().collectAsState(emptyList())
    val installed by graph.db.packs().installedFlow().collectAsState(emptyList())
    // Null until the flow emits its first version.
    val dictVersion by graph.dict.installedVersion.collectAsState(null)
    // Total storage is computed on the IO dispatcher and recomputed whenever the
    // installed packs or the dictionary version change.
    var total by remember { mutableLongStateOf(0L) }
    // A change to either key cancels a computation still running and starts a new one; the header
    // shows 0 until the first result arrives.
    LaunchedEffect(installed, dictVersion) { total = withContext(Dispatchers.IO) { computeDownloadTotal(graph) } }
    // Read on every recomposition and handed to each installed row.
    val currentDv = graph.catalog.dataVersion()
    // Every state other than "installed" counts as active, so a row in any other state stays in
    // this section.
    val active = rows.filter { it.state != "installed" }
    Column(modifier = Modifier.fillMaxSize()) {
        TopBar("下載管理", nav::back)
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            item { ActiveHeader(total, c) }
            if (active.isNotEmpty()) {
                item { ActiveSectionTitle() }
                // Keys get an "a-" prefix here and an "i-" prefix below, so one workId can sit in
                // both lists without a duplicate-key crash in the LazyColumn.
                items(active, key = { "a-${it.workId}" }) { row -> ActiveDownloadRow(row, c, scope, graph, ctx) }
            }
            item { DictionarySectionTitle() }
            item { DownloadSummary(graph, rows, c, scope, ctx, dictVersion) }
            item { InstalledSectionTitle() }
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
    var cache by remember { mutableLongStateOf(0L) }
    // Keyed on Unit, so this runs once per entry into composition; the size shows 0 until the IO
    // work returns.
    LaunchedEffect(Unit) { cache = withContext(Dispatchers.IO) { computeCacheSize(graph) } }
    Column(modifier = Modifier.fillMaxSize()) {
        TopBar("設定", nav::back)
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp)) {
            item { SettingsContent(c, scope, s, cache, graph, ctx) }
        }
    }
}

/** A bordered option with radio-button semantics and a spoken selection state. */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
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
            item { AboutContent(c, graph, ctx) }
        }
    }
}

@Composable
private fun Section(title: String, body: String) {
    val c = LocalCanon.current
    // Marked as a heading so screen readers can jump from section to section.
    Text(title, modifier = Modifier.padding(top = 12.dp).semantics { heading() }, color = c.ink, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(6.dp))
    Text(body, color = c.ink, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(8.dp))
    Rule(true)
}
