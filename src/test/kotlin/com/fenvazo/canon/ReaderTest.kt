/*
 * Drives the reader through MainActivity, with the Compose rule chained inside AppEnv. Navigation
 * works by visible text, and the tests wait for content that loads off the main thread. Side
 * effects are checked through env.graph: the clipboard, the stored reading progress and the saved
 * settings. The last test skips the UI and calls library directly to check where a juan comes
 * from: an installed pack first, then cache, then network.
 */
package com.fenvazo.canon

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J6: the reader, from MainActivity, and the juan sources it reads from. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h640dp") // short enough that a jump to an lb scrolls
class ReaderTest {
    private val env = AppEnv()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * env starts before the activity and is torn down after it, so the server and graph exist for
     * the whole activity lifetime.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * Clicks the first node with the text, since the same text can appear in more than one node.
     */
    private fun click(text: String, scroll: Boolean = false) {
        // Content arrives from other threads: scroll (retrying) until the row is there.
        if (scroll) compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }
        else compose.waitText(text)
        compose.onAllNodesWithText(text)[0].performClick()
    }
    /**
     * Requiring a click action keeps a heading with the same label from being matched instead of
     * the tab.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()
    private fun back() = compose.onNodeWithContentDescription("返回").performClick()
    /**
     * Library tab, then the category row, then the work row.
     */
    private fun openWork(cat: String, title: String) { compose.waitText("書庫"); tab("書庫"); click(cat); click(title) }
    /** T0262 卷二 open with its 見寶塔品 heading (lb 0001b19, block 9) on screen, not at the juan's top. */
    private fun openedAtJianBaoTa() {
        compose.waitText("妙法蓮華經 卷二")
        compose.waitText("若有善男子")
        // The heading must be in view on the short screen, which fails if the reader opened at the
        // juan's top.
        compose.onNodeWithText("見寶塔品第十一").assertIsDisplayed()
    }
    /**
     * Stored reading progress for T0262, read blocking so it can be polled from waitUntil.
     */
    private fun progress() = runBlocking { env.graph.user.progress("T0262") }

    @Test fun readsNextJuanCopiesCitationAndBookmarks() {
        openWork("阿含部", "長阿含經")
        click("卷一", scroll = true)
        compose.waitText("長阿含經卷第一")
        compose.waitText("時有毘婆尸")          // verse
        compose.waitText("花林窟：宋")           // note
        // The next-juan link at the end of juan one, reached by scrolling.
        click("卷二 ›", scroll = true)
        compose.waitText("長阿含經卷第二")

        // Matched by substring because the phrase is only part of a paragraph.
        val para = compose.onNodeWithText("摩竭王阿闍世", substring = true)
        para.performTouchInput { longClick() }
        click("複製引用")
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The expected link is built from the server's baseUrl, so it follows whatever port AppEnv
        // used.
        assertEquals("《長阿含經》，後秦 佛陀耶舍共竺佛念譯（CBETA T0001）卷2 ${env.server.baseUrl()}/cbeta/T0001/2#0001a17", clip)
        // A second long-press reopens the action menu, this time to bookmark.
        para.performTouchInput { longClick() }
        click("加入書籤")

        // Three backs leave the reader and the screens opened to reach it, which returns to the
        // tab bar.
        back(); back(); back()
        tab("我的")
        click("書籤")
        compose.waitText("如是我聞")
        // Searched in the unmerged tree so that the inner text node can be clicked.
        compose.onNodeWithText("如是我聞", substring = true, useUnmergedTree = true).performClick()
        compose.waitText("長阿含經 卷二")
        compose.waitText("摩竭王阿闍世")
    }


    @Test fun tocJumpIsSavedAndContinuedThenSettingsPersist() {
        openWork("法華部", "妙法蓮華經")
        click("卷一", scroll = true)
        click("目錄")
        // The TOC list is the scrollable that contains the 目前 marker, which tells it apart from
        // the reader's own list.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("目前"))).performScrollToNode(hasText("見寶塔品第十一"))
        click("見寶塔品第十一")
        openedAtJianBaoTa()
        // Progress is saved asynchronously, so the test waits for the heading's lb before checking
        // the juan. The entry was picked from juan one, but it opened juan two.
        compose.waitUntil(10_000) { progress()?.lb == "0001b19" }
        assertEquals(2, progress()!!.juan)

        back()
        // The continue row on the work screen must reopen at the saved lb.
        click("繼續閱讀 卷二", scroll = true)
        openedAtJianBaoTa()

        back(); back(); back()
        tab("首頁")
        // The home card shows the saved juan and lb.
        compose.waitText("卷二 · 0001b19")
        click("繼續閱讀")
        openedAtJianBaoTa()

        click("字級・主題・行號")
        click("字大")
        click("行號")
        // With line numbers on, lb 0001b19 is shown as 1b19.
        compose.waitText("1b19")
        // Read from the settings flow to show that the choices were persisted, not just drawn.
        val s = runBlocking { env.graph.settings.settings.first() }
        assertEquals(2, s.fontStep)
        assertTrue(s.lineNumbers)
    }

    @Test fun juanReadsPackThenCacheThenNetwork() = runBlocking {
        // Waiting for the library tab ensures the catalog manifest is loaded before it is read
        // below.
        compose.waitText("書庫")
        val g = env.graph
        val lib = g.library
        val man = g.catalog.manifest!!
        val f = File(g.app.cacheDir, "T0262.pack.gz")
        g.downloader.download(g.api.url(man.packPath("T0262")).toString(), f, null, null)
        // On IO because Room refuses transactions on the main thread.
        withContext(Dispatchers.IO) { g.installer.install("T0262", f, man.dataVersion) }
        assertTrue(lib.juan("T0235", 1).isSuccess)
        assertEquals(1, lib.juan("T0262", 1).getOrThrow().juan)   // the pack, not the network
        // Zero juan API requests for T0262 proves the pack supplied juan one.
        assertEquals(0, env.server.requestCount("/api/v1/juan/T0262"))

        env.server.stop()
        // T0235 was read once above, so with the server stopped it must come from cache.
        assertEquals("金剛般若波羅蜜經", lib.juan("T0235", 1).getOrThrow().workTitle)
        // T0251 was never read or installed, so offline it must fail.
        assertTrue(lib.juan("T0251", 1).isFailure)
        // Juan three was never fetched, so it can only come from the pack.
        assertEquals(3, lib.juan("T0262", 3).getOrThrow().juan)
        assertEquals(listOf(1, 2, 3, 4), lib.structure("T0262").juans)
    }
}
