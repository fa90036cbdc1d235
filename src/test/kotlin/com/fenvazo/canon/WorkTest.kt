/*
 * Tests the work detail screen through MainActivity. Info rows are checked against catalog values,
 * and each way into the reader is checked by the progress it stores: the first juan, a juan chip,
 * a TOC entry and continue. The external link is checked through Robolectric's record of started
 * activities, and the not-found screen by setting content directly. The second test walks the
 * offline pack panel through each of its states, checking the download and pack rows in the
 * database.
 */
package com.fenvazo.canon

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvazo.canon.domain.ThemeMode
import com.fenvazo.canon.domain.formatBytes
import com.fenvazo.canon.domain.formatChars
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.theme.CanonTheme
import com.fenvazo.canon.ui.work.WorkScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J4 (work detail) and J5 (offline pack from the work screen's panel), from MainActivity. */
@RunWith(AndroidJUnit4::class)
class WorkTest {
    private val env = AppEnv()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * Waits for the text, then clicks the first node that has it.
     */
    private fun click(text: String) {
        compose.waitText(text)
        compose.onAllNodesWithText(text)[0].performClick()
    }
    // Rows below the header arrive with the work's structure: scroll (retrying) until the row is there.
    private fun scrollTo(text: String) =
        compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }
    private fun back() = compose.onNodeWithContentDescription("返回").performClick()
    /**
     * The number of matching nodes, so an absent text counts 0 instead of failing the way
     * onNodeWithText would.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Polls stored progress for T0262 until the juan matches and, when lb is given, the lb too;
     * with lb null, any lb passes.
     */
    private fun awaitProgress(juan: Int, lb: String? = null) = compose.waitUntil(10_000) {
        runBlocking { env.graph.user.progress("T0262") }?.let { it.juan == juan && (lb == null || it.lb == lb) } == true
    }

    // A screen shorter than a juan, so that the reader can scroll to a TOC entry's lb.
    @Config(qualifiers = "w400dp-h640dp")
    @Test fun workShowsInfoAndOpensReaderByJuanTocAndProgress() {
        compose.waitText("書庫")
        compose.onNode(hasText("書庫") and hasClickAction()).performClick()
        click("法華部"); click("妙法蓮華經")
        compose.waitText("CBETA T0262")
        val w = env.graph.catalog.work("T0262")!!
        // formatChars and formatBytes are used so the expected text follows the app's own
        // formatting of the catalog values.
        for (t in listOf("又名《法華經》", "後秦 鳩摩羅什譯", "部類", "法華部", "藏經", "大正新脩大藏經", "卷數", "4 卷",
            "字數", formatChars(w.chars), "經號", "T0262", "離線包", formatBytes(w.packBytes!!))) compose.onNodeWithText(t).assertExists()

        scrollTo("從卷一開始閱讀"); click("從卷一開始閱讀")
        compose.waitText("妙法蓮華經 卷一"); awaitProgress(1); back()
        // Back at the top, where the juan chips sit near the header.
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        click("卷二")                                      // a juan chip
        compose.waitText("妙法蓮華經 卷二"); awaitProgress(2); back()

        // TOC: the first 30 of 32, then all; an entry opens the reader at its lb.
        scrollTo("展開全部 32 條")
        // Before expanding, an entry past the first 30 must not exist in the tree at all.
        assertEquals(0, count("妙莊嚴王本事品第二十七"))
        click("展開全部 32 條")
        scrollTo("普賢菩薩勸發品第二十八")
        // The lb is taken from the same structure the screen shows, so the progress check waits
        // for exactly the lb the entry opens at.
        val entry = runBlocking { env.graph.library.structure("T0262") }.toc.first { it.title == "如來壽量品第十六" }
        scrollTo(entry.title); click(entry.title)
        compose.waitText("妙法蓮華經 卷三"); awaitProgress(3, entry.lb); back()
        scrollTo("繼續閱讀 卷三"); click("繼續閱讀 卷三")
        compose.waitText("妙法蓮華經 卷三"); back()

        scrollTo("CBETA Online"); click("CBETA Online")
        // Robolectric records the intent instead of launching it, so its action and URL can be
        // checked.
        val i = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://cbetaonline.dila.edu.tw/zh/T0262", i.dataString)

        // An id the catalog lacks (no route in the app leads there): the screen itself.
        compose.runOnUiThread {
            // Replaces the activity's content with a WorkScreen for an unknown id, with its own
            // NavController.
            compose.activity.setContent { CanonTheme(ThemeMode.DAY) { WorkScreen(env.graph, Nav(rememberNavController()), "T9999") } }
        }
        compose.waitText("查無此經：T9999")
    }

    @Test fun packPanelQueuesPausesCancelsInstallsAndDeletes() {
        click("般若 · 應無所住而生其心")
        compose.waitText("CBETA T0235")
        click("下載離線包")
        compose.waitText("安裝後約佔")
        click("確定"); compose.waitText("排隊中…")            // no network yet: the worker waits
        click("暫停"); compose.waitText("已暫停")
        // Resuming asks for confirmation again before the download is queued.
        click("繼續"); click("確定"); compose.waitText("排隊中…")
        click("取消"); compose.waitText("無網路時也能閱讀與檢索")
        // Cancel must remove the download row, not just its state.
        assertNull(runBlocking { env.graph.db.downloads().get("T0235") })

        click("下載離線包"); click("確定")
        // This time the download must run to completion, and the panel must then show the
        // installed texts.
        assertEquals("installed", env.awaitDownload("T0235")?.state)
        compose.waitText("已下載，可離線閱讀與檢索")
        compose.waitText("已下載 · ")                          // the 離線包 info row
        // Delete asks for confirmation first, and the pack row must be gone afterwards.
        click("刪除離線包"); compose.waitText("刪除後需重新下載")
        click("刪除"); compose.waitText("無網路時也能閱讀與檢索")
        assertNull(runBlocking { env.graph.db.packs().installed("T0235") })
    }
}
