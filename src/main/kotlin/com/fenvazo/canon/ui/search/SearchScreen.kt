/*
 * Provides a search screen with three modes over one text field: title completion, online
 * full-text search and search of downloaded texts. Typing updates query. A 150 ms debounced effect
 * refreshes title matches. On the two non-title tabs, a 500 ms debounced effect copies the trimmed
 * query into submitted, and a third effect keyed on submitted and tab runs the search and stores a
 * Res state. In the full-text tab each result work can be expanded: toggle fetches its hits into
 * the expanded map, which is cleared each time the full-text effect runs. Hits from both text
 * modes render through HitRow and markText, which highlight match ranges and open the reader at
 * the hit's juan and line.
 */
package com.fenvazo.canon.ui.search

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.api.FtsHits
import com.fenvazo.canon.data.api.FtsWorks
import com.fenvazo.canon.domain.CatalogWork
import com.fenvazo.canon.domain.DictHtml
import com.fenvazo.canon.domain.Normalize
import com.fenvazo.canon.domain.OfflineSearch
import com.fenvazo.canon.domain.chineseNumber
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.EmptyText
import com.fenvazo.canon.ui.common.Notice
import com.fenvazo.canon.ui.common.RowItem
import com.fenvazo.canon.ui.common.Rule
import com.fenvazo.canon.ui.theme.CanonColors
import com.fenvazo.canon.ui.theme.LocalCanon
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tab labels by index; the values 0, 1 and 2 select the title, full-text and downloaded modes in
 * the effects and list below, so their order matters.
 */
private val TABS = listOf("經題", "全文", "已下載")

@Composable
fun SearchScreen(graph: AppGraph, nav: Nav, initialQ: String, initialTab: Int) {
  val c = LocalCanon.current
  // 經題 = 輸入即查的補全；全文 = 線上檢索；已下載 = 離線檢索。
  var query by remember { mutableStateOf(initialQ) }
  // initialTab is clamped to 0..2, so 5 opens the downloaded tab and -1 opens the title tab.
  var tab by remember { mutableIntStateOf(initialTab.coerceIn(0, TABS.lastIndex)) }
  // 全文與已下載實際送出的詞：輸入停頓後才更新，避免逐字檢索。
  var submitted by remember { mutableStateOf(initialQ) }
  var titles by remember { mutableStateOf<List<CatalogWork>>(emptyList()) }
  var fts by remember { mutableStateOf<Res<FtsWorks>>(Res.Idle) }
  var local by remember { mutableStateOf<Res<OfflineSearch.Result>>(Res.Idle) }
  // Holds per-work hit state for expanded works in the full-text tab, keyed by work id; as a
  // snapshot state map, adding, replacing or removing an entry recomposes the list.
  val expanded = remember { mutableStateMapOf<String, Res<FtsHits>>() }
  val scope = rememberCoroutineScope()

  // 經題：輸入去抖 150ms 後查補全。
  LaunchedEffect(query) {
    // The effect restarts on every query change and cancels this delay, so only a query left
    // unchanged for 150 ms reaches titles(); it runs on every tab and for blank queries too.
    delay(150)
    titles = graph.search.titles(query)
  }
  // 非經題分頁：輸入停頓 500ms 後推進 submitted。
  LaunchedEffect(query, tab) {
    // On the title tab nothing is submitted; switching from tab 0 to another tab restarts this
    // effect and submits the current query after 500 ms.
    if (tab != 0) { delay(500); submitted = query.trim() }
  }
  // Keyed on both values so that switching tabs re-runs the search for the new tab with the
  // current term; resubmitting an equal term does not restart it.
  LaunchedEffect(submitted, tab) {
    val q = submitted
    when (tab) {
      1 -> {
        expanded.clear()
        // Emptiness is judged after Normalize.forSearch, so input that normalizes to nothing
        // resets to Idle without a network call; 1–2 character terms still go through, with a hint
        // shown in the list.
        if (Normalize.forSearch(q).isEmpty()) {
          fts = Res.Idle
          return@LaunchedEffect
        }
        // Busy shows while ftsWorks suspends; any thrown error becomes Err with its message or a
        // fixed fallback text.
        fts = Res.Busy
        fts = try {
          Res.Ok(graph.search.ftsWorks(q))
        } catch (e: Throwable) {
          Res.Err(e.message ?: "連線失敗")
        }
      }
      // Follows the same flow against installed content; an error without a message gives Err with
      // an empty text.
      2 -> {
        if (Normalize.forSearch(q).isEmpty()) {
          local = Res.Idle
          return@LaunchedEffect
        }
        local = Res.Busy
        local = try {
          Res.Ok(graph.search.installed(q))
        } catch (e: Throwable) {
          Res.Err(e.message ?: "")
        }
      }
    }
  }

  // Expands or collapses one work's hits. A second tap removes the entry, which also makes any
  // in-flight result be dropped. A first tap marks the work Busy and fetches hits for the term
  // submitted at tap time in the screen's coroutine scope.
  fun toggle(workId: String) {
    if (expanded.containsKey(workId)) {
      expanded.remove(workId)
      return
    }
    expanded[workId] = Res.Busy
    val term = submitted
    scope.launch {
      val r = try {
        Res.Ok(graph.search.ftsInWork(workId, term))
      } catch (e: Throwable) {
        Res.Err(e.message ?: "")
      }
      // A new term clears the open works first, so hits for an older term are not stored.
      if (term == submitted && expanded.containsKey(workId)) expanded[workId] = r
    }
  }

  // One lazy list holds the header and every result row, so item keys must be unique; the prefixes
  // w-, l-, e-, h- and t- keep each work's rows apart.
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 32.dp),
  ) {
    // 搜尋框；其下為分頁膠囊（左）+「搜尋」鈕（右，僅全文分頁顯示）
    item {
      Column(Modifier.padding(vertical = 8.dp)) {
        OutlinedTextField(
          value = query,
          onValueChange = { query = it },
          singleLine = true,
          modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
          // In the segmented tab pill, the selected tab gets weight 1.2 against 1 for the others,
          // larger semibold text and, in the dark theme only, a lighter background.
          Row(
            Modifier.weight(1f).clip(RoundedCornerShape(50))
              .background(if (c.dark) Color.White.copy(alpha = 0.06f) else Color.Black.copy(alpha = 0.045f))
              .padding(3.dp),
          ) {
            TABS.forEachIndexed { i, name ->
              val sel = tab == i
              Box(
                Modifier.weight(if (sel) 1.2f else 1f)
                  .clip(RoundedCornerShape(50))
                  .background(if (sel && c.dark) Color.White.copy(alpha = 0.16f) else Color.Transparent)
                  .clickable { tab = i }
                  .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
              ) {
                Text(
                  name,
                  fontSize = if (sel) 14.sp else 13.sp,
                  lineHeight = if (sel) 20.sp else 18.sp,
                  fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                  color = if (sel) c.ink else c.muted,
                )
              }
            }
          }
          // The search button appears only on the full-text tab.
          AnimatedVisibility(visible = tab == 1, enter = fadeIn(), exit = fadeOut()) {
            Spacer(Modifier.width(8.dp))
            val hasQuery = query.trim().isNotEmpty()
            Surface(
              shape = RoundedCornerShape(50),
              color = if (hasQuery) c.red else c.ink.copy(alpha = 0.12f),
              modifier = Modifier.clickable {
                // Submits at once and skips the 500 ms wait. The hasQuery colouring is only
                // visual: a blank query still submits and the search effect resets to Idle.
                submitted = query.trim()
              },
            ) {
              Text(
                "搜尋",
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Medium,
                color = if (hasQuery) c.onRed else c.muted,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
              )
            }
          }
        }
      }
    }
    when (tab) {
      0 -> { // 經題
        when {
          // Cases are checked in order: the hint for a blank query, then no matches, else the
          // count and rows; titles may still hold the result for an earlier query until the 150 ms
          // debounce finishes.
          query.isBlank() -> item {
            Text(
              "標題補全：輸入編號/別名/書名前幾字即時列出。找內文用「全文」分頁。",
              color = LocalCanon.current.muted,
              style = MaterialTheme.typography.labelMedium,
              modifier = Modifier.padding(top = 6.dp),
            )
          }
          titles.isEmpty() -> item {
            Notice("找不到經題", "沒有經題以「$query」開頭。找內文改用「全文」分頁搜尋。")
          }
          else -> {
            item {
              Text(
                "${titles.size} 部",
                color = c.muted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(vertical = 6.dp),
              )
            }
            items(titles, key = { it.id }) { w -> TitleRow(w, nav) }
          }
        }
      }
      1 -> { // 全文（線上），以 submitted 為準。
        // n counts normalized characters, and for n of 1 or 2 the hint appears above whatever fts
        // holds; a two-character term gives n = 2 and shows it, while three characters hide it.
        val n = Normalize.forSearch(submitted).length
        if (n in 1..2) item {
          Text(
            "全文搜尋需要 3 個繁體字以上（1–2 字比對量會過大）。",
            color = LocalCanon.current.muted,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(vertical = 6.dp),
          )
        }
        when (val r = fts) {
          Res.Idle -> item {
            Text("輸入關鍵字搜尋全文。", color = LocalCanon.current.muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 6.dp))
          }
          Res.Busy -> item {
            Text("搜尋中…", color = LocalCanon.current.muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 6.dp))
          }
          is Res.Err -> item {
            Notice("無法連線", "全文檢索需要網路。離線時可改用「已下載」分頁搜尋已下載的經典。（${r.msg}）")
          }
          is Res.Ok -> {
            val res = r.v
            if (res.timedOut) {
              item {
                Notice(
                  title = "部分結果",
                  body = "搜尋逾時，以下為部分結果。",
                )
              }
            }
            item {
              Text(
                "共 ${res.found} 處 · ${res.works.size} 部",
                color = c.muted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(vertical = 6.dp),
              )
            }
            // After a timeout, an empty list is covered by the partial-results notice, so the
            // empty text appears only for a completed search.
            if (res.works.isEmpty() && !res.timedOut) item {
              EmptyText("沒有找到「${submitted}」。")
            }
            res.works.forEach { w ->
              item(key = "w-${w.id}") {
                // Uses the local catalog title and falls back to the title in the result when the
                // work is not in the catalog.
                val catalogWork = graph.catalog.work(w.id)
                // 點命中經 → 展開/收起其命中段落。
                RowItem(catalogWork?.title ?: w.title, w.byline, "${w.searchResults} 處\n${w.id}", onClick = { toggle(w.id) })
              }
              // A work's hit rows follow directly after its work row, and only while that work has
              // an entry in expanded.
              expanded[w.id]?.let { st ->
                when (st) {
                  // Idle is shown the same as Busy; toggle itself only stores Busy or a final
                  // result.
                  Res.Busy, Res.Idle -> item(key = "l-${w.id}") {
                    Text("載入中…", color = LocalCanon.current.muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(vertical = 4.dp))
                  }
                  is Res.Err -> item(key = "e-${w.id}") { EmptyText("載入失敗：${st.msg}") }
                  is Res.Ok -> {
                    // 每段以「卷號 · 行號」標示，點段落 → 開讀並跳到該行。
                    items(st.v.results.size, key = { i -> "h-${w.id}-$i" }) { i ->
                      val h = st.v.results[i]
                      // The header is 卷 plus the juan formatted by chineseNumber, with the line id
                      // appended after " · " when lb is present.
                      val head = "卷${chineseNumber(h.juan)}" + (h.lb?.let { " · $it" } ?: "")
                      // DictHtml.marks supplies the text and highlight ranges that HitRow expects;
                      // tapping opens the reader at this work, juan and line.
                      HitRow(head, DictHtml.marks(h.paragraph), c, onClick = { nav.reader(w.id, h.juan, h.lb) })
                    }
                    if (st.v.timedOut) item(key = "t-${w.id}") {
                      Text("此經搜尋計算超時。", color = LocalCanon.current.muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(vertical = 4.dp))
                    }
                  }
                }
              }
            }
          }
        }
      }
      2 -> { // 已下載（離線）
        when (val r = local) {
          Res.Idle -> item { Text("搜尋已下載的經典內文。", color = LocalCanon.current.muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 6.dp)) }
          Res.Busy -> item { Text("搜尋中…", color = LocalCanon.current.muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 6.dp)) }
          is Res.Err -> item { EmptyText("檢索失敗：${r.msg}") }
          is Res.Ok -> {
            val res = r.v
            item {
              // When capped is true, a "+" and the OfflineSearch.CAP limit follow the count,
              // marking it as a lower bound.
              Text(
                "${res.hits.size}${if (res.capped) "+（已達上限 ${OfflineSearch.CAP} 筆）" else ""} 筆",
                color = c.muted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(vertical = 6.dp),
              )
            }
            if (res.hits.isEmpty()) item { EmptyText("沒有已下載內容符合。") }
            // Rows are keyed by position only; each hit's name uses the catalog alias, then the
            // title, then the raw work id.
            items(res.hits.size) { i ->
              val h = res.hits[i]
              val name = graph.catalog.work(h.workId)?.let { it.alias ?: it.title } ?: h.workId
              // The single match becomes an end-exclusive range: matchStart 5 with matchLength 3
              // gives 5..7, which markText styles over characters 5 to 7.
              HitRow("$name · 卷${chineseNumber(h.juan)}" + (h.lb?.let { " · $it" } ?: ""), h.snippet to listOf(h.matchStart until h.matchStart + h.matchLength), c, onClick = { nav.reader(h.workId, h.juan, h.lb) })
            }
          }
        }
      }
    }
  }
}

@Composable
private fun HitRow(head: String, text: Pair<String, List<IntRange>>, c: CanonColors, onClick: () -> Unit) {
  // The whole column is one button, and its 12 dp start padding indents hit rows.
  Column(
    Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(top = 10.dp, bottom = 10.dp, start = 12.dp),
    verticalArrangement = Arrangement.Top,
  ) {
    Text(head, color = c.red, style = MaterialTheme.typography.labelMedium)
    // The body is limited to four lines.
    Text(markText(text, c), color = c.ink, maxLines = 4, style = MaterialTheme.typography.bodyMedium)
  }
  // A Rule follows each hit row, outside the clickable column.
  Rule(true)
}

/** 依 (全文, 命中區間) 構 AnnotatedString，命中段以紅字、mark 底色標示；越界區間略過。 */
private fun markText(t: Pair<String, List<IntRange>>, c: CanonColors): AnnotatedString = buildAnnotatedString {
  // The whole text is appended first, so the ranges index directly into it.
  append(t.first)
  t.second.forEach { r ->
    if (r.first >= 0 && r.last < t.first.length) {
      addStyle(SpanStyle(color = c.red, fontWeight = FontWeight.Medium, background = c.mark), r.first, r.last + 1)
    }
  }
}

/** 經題列：書名、作者與編號，點擊開啟該經。 */
@Composable
private fun TitleRow(w: CatalogWork, nav: Nav) {
  RowItem(w.title, w.byline, w.id, onClick = { nav.work(w.id) })
}
