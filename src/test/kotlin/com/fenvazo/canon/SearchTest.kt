/*
 * Covers search at two levels. SearchTest drives title, full-text and installed-pack search
 * through MainActivity, and SearchRulesTest unit-tests TitleSearch ranking and OfflineSearch
 * paging over a hand-built TextRowSource. AppEnv.install is shared by tests that need a pack
 * installed through the real enqueue path before they search.
 */
package com.fenvazo.canon

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvazo.canon.data.EnqueueResult
import com.fenvazo.canon.domain.CatalogWork
import com.fenvazo.canon.domain.OfflineSearch
import com.fenvazo.canon.domain.TextRow
import com.fenvazo.canon.domain.TextRowSource
import com.fenvazo.canon.domain.TitleSearch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Installs a pack as the app does: Downloads.enqueue → WorkManager → PackWorker. */
fun AppEnv.install(id: String, bytes: Long) {
    // The id doubles as the title; the following line blocks until the download row settles and
    // expects it to be installed.
    assertEquals(EnqueueResult.Ok, runBlocking { graph.downloads.enqueue(id, id, bytes) })
    assertEquals("installed", awaitDownload(id)?.state)
}

/** J7–J9: title, full-text and offline search, from MainActivity. */
@RunWith(AndroidJUnit4::class)
class SearchTest {
    private val env = AppEnv()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * performTextReplacement replaces the whole field, so each new query does not append to the
     * last.
     */
    private fun type(q: String) = compose.onNode(hasSetTextAction()).performTextReplacement(q)
    /**
     * The submit button is the 搜尋 inside a scrollable, unlike the tab of the same name, which is
     * selectable.
     */
    private fun submit() = compose.onNode(hasText("搜尋") and hasAnyAncestor(hasScrollAction())).performClick()
    private fun searchTab(tab: String) {
        compose.onNode(hasText("搜尋") and isSelectable()).performClick()
        compose.onNodeWithText(tab).performClick()
    }

    @Test fun titleSearchRanksWorksOrShowsHint() {
        compose.waitText("書庫")
        searchTab("經題")
        compose.waitText("標題補全")
        type("般若")
        // Two works match, counted in 部.
        compose.waitText("2 部")
        // Title prefix (心經) before title substring (金剛經).
        val top = { t: String -> compose.onNodeWithText(t).getUnclippedBoundsInRoot().top }
        assertTrue(top("般若波羅蜜多心經") < top("金剛般若波羅蜜經"))
        // A query of brackets and a comma leaves nothing after punctuation is dropped, so the hint
        // is expected.
        type("「，」")
        compose.waitText("找不到經題")
    }

    @Test fun fullTextHitsOpenReaderAtLineAndOfflineNotice() {
        compose.waitText("書庫")
        searchTab("全文")
        type("須菩提")
        submit()
        // Three hits in one work.
        compose.waitText("共 3 處 · 1 部")
        type("普賢菩薩勸發")
        submit()
        compose.waitText("1 處")
        compose.onNodeWithText("妙法蓮華經").performClick()
        compose.waitText("卷四 · ")
        val hit = compose.onNode(hasText("卷四 · ", substring = true))
        // The hit row's paragraph starting with 普賢 should carry one highlight span, from 0 to 6,
        // covering the six characters of the query.
        val para = hit.fetchSemanticsNode().config[SemanticsProperties.Text].first { it.text.startsWith("普賢") }
        assertEquals(listOf(0 to 6), para.spanStyles.map { it.start to it.end })
        hit.performClick()
        compose.waitText("妙法蓮華經 卷四")
        compose.waitForIdle()
        // Once the search screen has gone: the heading near the juan's end shows only if the reader opened at the hit's lb.
        compose.waitText("普賢菩薩勸發品")

        // With the server stopped, a new full-text search must show the connection error.
        env.server.stop()
        compose.onNodeWithContentDescription("返回").performClick()
        searchTab("全文")
        type("陀羅尼")
        submit()
        compose.waitText("無法連線")
    }

    @Test fun offlineSearchCoversInstalledPacksOnly() {
        compose.waitText("書庫")
        // Only T0262 is installed, through the real download path, before the tab is opened.
        env.install("T0262", env.graph.catalog.work("T0262")!!.packBytes!!)
        searchTab("已下載")
        type("如是我聞") // T0001 and T0235 have it too, but only T0262 is installed
        compose.waitText("1 筆")
        type("妙莊嚴王")
        // 妙莊嚴王 is expected in two rows of the installed pack.
        compose.waitText("2 筆")
        compose.onAllNodesWithText("法華經 · 卷四", substring = true)[0].performClick()
        compose.waitText("妙法蓮華經 卷四")
        compose.waitForIdle()
        compose.waitText("妙莊嚴王本事品第二十七")
        // LIKE wildcards in a term match only themselves.
        val dao = env.graph.db.packs()
        // dao.search takes a pattern, a limit of 50 and an offset of 0. If _ stayed a wildcard,
        // 妙_嚴 would match 妙莊嚴, and % would match every row.
        for (t in listOf("妙_嚴", "%")) assertTrue(t, runBlocking { dao.search(OfflineSearch.likePattern(t), 50, 0) }.isEmpty())
    }
}

/** The ranking and paging rules J7 and J9 rest on. */
class SearchRulesTest {
    /**
     * Only id, title, by, hosted, the simp and py forms and the catalog order (ord) vary; every
     * other field is fixed.
     */
    private fun w(id: String, t: String, ord: Int, hosted: Boolean = false, simp: String? = null, py: String? = null, by: String = "") =
        CatalogWork(id, t, null, by, listOf(0), 1, 1, hosted, null, null, simp, py, ord)

    @Test fun titleTiersRankBestFirstThenCatalogOrder() {
        val works = listOf(
            w("X9", "譯本", 0, by = "ab譯"), w("X8", "拼", 1, py = "xxab"), w("X7", "拼", 2, py = "abxx"),
            w("X6", "簡", 3, simp = "簡ab"), w("AB12", "號", 4), w("X5", "經cab", 5), w("X4", "經dab", 6, hosted = true),
            w("X3", "abc經", 7), w("X2", "ab", 8), w("ab", "號", 9), w("X1", "無", 10), w("X0", "abd經", 11),
        )
        // The query " 「a b」" is expected to reduce to ab. The expected order is: the exact id ab;
        // the exact title X2; the title prefixes X3 and X0 in catalog order; the title substrings,
        // with hosted X4 before X5; the id prefix AB12, matched regardless of case; simp X6; the
        // py prefix X7 before the py substring X8; and last the by match X9. X1 matches nothing
        // and is left out.
        assertEquals(
            listOf("ab", "X2", "X3", "X0", "X4", "X5", "AB12", "X6", "X7", "X8", "X9"),
            TitleSearch.search(works, " 「a b」").map { it.id },
        )
    }

    @Test fun offlineSearchPagesUntilShortPageAndCapsBeyondLimit() {
        // ab occurs at 0 and 2 in abab, 1 in xab, 0 in ab, 0 and 3 in abxab, and nowhere in ba:
        // six hits in all.
        val rows = listOf("abab", "xab", "ab", "abxab", "ba").map { TextRow("T1", 1, "0001a01", "", it) }
        val asked = ArrayList<String>()
        val src = object : TextRowSource {
            // Records the term of each page request, so the test can see how the query was
            // normalised and how many pages were read.
            override suspend fun page(term: String, limit: Int, offset: Int) =
                rows.drop(offset).take(limit).also { asked += term }
        }
        // With a page size of 2, the offsets are 0, 2 and 4. The third page returns one row, a
        // short page, so paging stops after three calls. Six hits against a cap of 6 is not
        // capped.
        val all = runBlocking { OfflineSearch(src, cap = 6, pageSize = 2).search(" a、b ") }
        assertEquals(false, all.capped)
        assertEquals(listOf(0, 2, 1, 0, 0, 3), all.hits.map { it.matchStart })
        assertEquals(listOf("ab", "ab", "ab"), asked)
        val capped = runBlocking { OfflineSearch(src, cap = 5, pageSize = 2).search("ab") }
        // A cap of 5 stops at five hits and marks the result capped.
        assertEquals(true to 5, capped.capped to capped.hits.size)
    }
}
