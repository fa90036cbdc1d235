/*
 * Renders the detail block for one catalog work: a title area, a grid of six info cells, and then
 * either juan chips with a download panel or a note that only a catalog entry exists. Whether the
 * work is hosted decides which of the two lower parts is drawn. The caller owns all state and
 * passes it in as State or MutableState handles. This class reads installed, structure and
 * progressJuan, and only sets confirm and confirmDelete to true, leaving any dialogs to whoever
 * observes those flags. The private composables at the end each draw the value of one info cell.
 */
package com.fenvazo.canon.ui.work

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.WorkStructure
import com.fenvazo.canon.data.db.CategoryEntity
import com.fenvazo.canon.data.db.InstalledWorkEntity
import com.fenvazo.canon.data.pack.DlState
import com.fenvazo.canon.domain.CatalogWork
import com.fenvazo.canon.domain.canonOf
import com.fenvazo.canon.domain.chineseNumber
import com.fenvazo.canon.domain.formatBytes
import com.fenvazo.canon.domain.formatChars
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.Eyebrow
import com.fenvazo.canon.ui.theme.CanonColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every dependency comes in through the constructor, so invoke reads current values from the
 * passed handles on each recomposition instead of holding state of its own.
 */
internal class WorkItemContent(
    private val work: CatalogWork, private val colors: CanonColors,
    private val dl: DlState, private val graph: AppGraph,
    private val scope: CoroutineScope, private val id: String,
    private val nav: Nav, private val installed: State<InstalledWorkEntity?>,
    private val structure: MutableState<WorkStructure?>, private val ctx: Context,
    private val progressJuan: MutableState<Int?>, private val confirm: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(18.dp))
            Eyebrow("CBETA ${work.id}")
            Spacer(Modifier.height(6.dp))
            Text(
                work.title,
                style = MaterialTheme.typography.headlineLarge,
                color = colors.ink,
                modifier = Modifier.semantics { heading() },
            )
            work.alias?.let {
                Text(
                    "又名《${it}》",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.red,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                work.byline,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp),
                color = colors.muted,
            )

            // 六項資訊，兩兩一排（部類 | 藏經 / 卷數 | 字數 / 經號 | 離線包）
            Spacer(Modifier.height(18.dp))
            // Each category index is resolved by a linear search over the catalog's categories,
            // and mapNotNull drops indices with no matching idx. For example, [3, 99] with only
            // idx 3 known yields one name. A repeated index yields the same name twice.
            val catNames = work.categories.mapNotNull { i -> graph.catalog.categories.find { it.idx == i } }
            // Both cells have weight 1f, so each takes half the row width no matter how long its
            // text is.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Info("部類", Modifier.weight(1f)) { categoryNames(catNames, colors, nav) }
                Info("藏經", Modifier.weight(1f)) { collectionName(graph, work, colors) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Info("卷數", Modifier.weight(1f)) { volumeCount(work, colors) }
                Info("字數", Modifier.weight(1f)) { characterCount(work, colors) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Info("經號", Modifier.weight(1f)) { catalogNumber(work, colors) }
                Info("離線包", Modifier.weight(1f)) { offlinePack(work, colors, installed) }
            }

            Spacer(Modifier.height(18.dp))
            // Only hosted works get reading chips and a download panel.
            if (work.hosted) {
                val st = structure.value
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // One chip per real juan number in st.juans. A structure still loading or an
                    // empty juan list draws no chips.
                    for (juan in st?.juans.orEmpty()) {
                        // The state is remembered with st as key, so a new structure object
                        // recreates it with a synchronous cache check and the icon is right on the
                        // first frame. The LaunchedEffect, also keyed on st, runs the same check
                        // again after composition. Both checks pass the catalog's current data
                        // version, so the result depends on that version as well.
                        val cached = remember(st) {
                            mutableStateOf(graph.library.isJuanCached(id, juan, graph.catalog.dataVersion()))
                        }
                        LaunchedEffect(st) { cached.value = graph.library.isJuanCached(id, juan, graph.catalog.dataVersion()) }
                        // Only the chip whose juan equals progressJuan is marked. A stored value
                        // not in st.juans marks none.
                        val saved = progressJuan.value == juan
                        AssistChip(
                            onClick = {
                                if (saved) {
                                    // The save is launched on the shared scope and not awaited.
                                    // nav.reader runs right away, so the write can finish after
                                    // navigation has started.
                                    scope.launch {
                                        // Only the juan is saved, from its start; the reader
                                        // records the finer spot while reading.
                                        graph.user.saveProgress(id, work.title, juan, 0, 0, "")
                                    }
                                }
                                nav.reader(id, juan)
                            },
                            label = { Text(if (saved) "看到 卷$juan" else "卷${chineseNumber(juan)}") },
                            leadingIcon = if (cached.value) {
                                { Icon(Icons.Default.CheckCircle, null, Modifier.size(16.dp), tint = colors.gold) }
                            } else null,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                run {
                    // outdated is true only when a record is installed and the catalog reports a
                    // non-empty version that differs from the installed record's dataVersion. For
                    // example, installed "a" with catalog "b" is outdated, while matching versions
                    // are not.
                    val installedNow = installed.value != null
                    val outdated = installedNow && graph.catalog.dataVersion().isNotEmpty() &&
                        installed.value!!.dataVersion != graph.catalog.dataVersion()
                    // The callbacks are passed by position. Install only raises the confirm flag,
                    // pause and cancel run as coroutines on scope, and delete only raises
                    // confirmDelete.
                    DownloadPanel(
                        dl, installedNow, outdated,
                        work.packBytes,
                        { confirm.value = true },
                        { scope.launch { pauseDownload(graph, id) } },
                        { scope.launch { cancelDownload(graph, id) } },
                        { confirmDelete.value = true },
                    )
                }
            } else {
                // Non-hosted works get this fixed notice in place of chips and the download panel.
                Text(
                    "此經僅有目錄條目，CBETA 未收錄全文。",
                    color = colors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(24.dp))
    }
}

/** 部類名，各可點入該部類。 */
@Composable
private fun categoryNames(cats: List<CategoryEntity>, colors: CanonColors, nav: Nav) {
    // An empty list shows a muted dash, and the loop that follows then adds nothing.
    if (cats.isEmpty()) Text("—", color = colors.muted)
    for (cat in cats) {
        // Each name is its own tap target with the Button role and opens its category by idx.
        Text(cat.name, color = colors.red, modifier = Modifier.clickable(role = Role.Button) { nav.category(cat.idx) })
    }
}

/** 藏經名：依經號前綴查 canons，查無則顯示前綴。 */
@Composable
private fun collectionName(graph: AppGraph, work: CatalogWork, colors: CanonColors) {
    val canon = canonOf(work.id)
    Text(graph.catalog.canons[canon] ?: canon, color = colors.ink)
}

/**
 * The count shown here comes from the catalog record, while the chips above are built from the
 * loaded structure's juans.
 */
@Composable
private fun volumeCount(work: CatalogWork, colors: CanonColors) {
    Text("${work.juans} 卷", color = colors.ink)
}

/**
 * formatChars turns the raw character count into the displayed text.
 */
@Composable
private fun characterCount(work: CatalogWork, colors: CanonColors) {
    Text(formatChars(work.chars), color = colors.ink)
}

@Composable
private fun catalogNumber(work: CatalogWork, colors: CanonColors) {
    Text(work.id, color = colors.ink)
}

/** 離線包大小；已安裝時註明。 */
@Composable
private fun offlinePack(work: CatalogWork, colors: CanonColors, installed: State<InstalledWorkEntity?>) {
    // A null packBytes shows a dash. Installation only adds the prefix, so an installed work with
    // no size shows "已下載 · —".
    val size = work.packBytes?.let { formatBytes(it) } ?: "—"
    Text(if (installed.value != null) "已下載 · $size" else size, color = colors.ink)
}
