/*
 * Exercises the 我的 tab: bookmark order and deletion, and the download manager through pause,
 * resume, cancel, retry, dictionary install and a newer data version. It also covers settings for
 * theme, font size, storage cap and cache clearing, and the about page. Tests seed state straight
 * into the database, the download store or the cache directory, then check what the screens show.
 * The small helpers wrap repeated waits, clicks and back presses.
 */
package com.fenvazo.canon

import android.content.Intent
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvazo.canon.data.EnqueueResult
import com.fenvazo.canon.data.db.BookmarkEntity
import com.fenvazo.canon.data.pack.DlState
import com.fenvazo.canon.domain.ThemeMode
import com.fenvazo.canon.domain.formatBytes
import com.fenvazo.canon.ui.me.ClearCacheAction
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J11–J14: tab 我的 and its screens, from MainActivity. */
@RunWith(AndroidJUnit4::class)
class MeTest {
    private val env = AppEnv()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(env).around(compose)
    private val g get() = env.graph

    /**
     * Blocks the test thread while setup runs on Dispatchers.IO, since Room by default rejects
     * queries on the main thread.
     */
    private fun io(block: suspend () -> Unit) = runBlocking(Dispatchers.IO) { block() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    private fun count(text: String, sub: Boolean = false) = compose.onAllNodesWithText(text, sub).fetchSemanticsNodes().size
    /**
     * Uses a substring match, so the text must vanish from every node that contains it.
     */
    private fun gone(text: String) = compose.waitUntil(15_000) { count(text, true) == 0 }
    /**
     * Waiting for 書庫 confirms the app has loaded before the tab is switched.
     */
    private fun openMe(row: String) { compose.waitText("書庫"); click("我的"); compose.waitText(row); click(row) }

    @Test fun meRowsAndBookmarksNewestFirstOpenAndDelete() {
        io {
            // Two bookmarks that differ in work and createdAt; the later one (2) must be listed
            // first.
            val b = BookmarkEntity(workId = "T0251", workTitle = "般若波羅蜜多心經", juan = 1, block = 2, lb = null, excerpt = "", createdAt = 1)
            g.db.user().addBookmark(b); g.db.user().addBookmark(b.copy(workId = "T0235", workTitle = "金剛般若波羅蜜經", createdAt = 2))
        }
        openMe("佛學辭典")
        compose.waitText("尚未安裝辭典")
        back()
        compose.waitText("2 則"); compose.onNodeWithText("0 部").assertExists()
        click("書籤")
        compose.waitText("金剛般若波羅蜜經")
        val top = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue("newest first", top("金剛般若波羅蜜經") < top("般若波羅蜜多心經"))
        // The 刪除 buttons follow list order, so index 0 removes the newest, 金剛般若波羅蜜經.
        compose.onAllNodesWithText("刪除")[0].performClick()
        gone("金剛般若波羅蜜經")
        click("般若波羅蜜多心經")
        compose.waitText("般若波羅蜜多心經 卷一"); compose.waitText("照見五蘊皆空")
        back(); back()
        compose.waitText("1 則")
    }

    @Test fun downloadsPauseResumeCancelRetryDictionaryAndOutdatedPacks() {
        openMe("下載管理")
        val dv = g.catalog.dataVersion()
        // A Downloading state at 30 of 100 bytes with no file behind it, so total pack size still
        // reads 0 B.
        io { g.downloads.put("T0001", "長阿含經", DlState.Downloading(30, 100), dv) }
        compose.waitText("下載中 30 B / 100 B"); compose.waitText("離線包共佔 0 B")
        click("暫停"); compose.waitText("已暫停 30 B / 100 B")
        // Resuming puts the item back in the queue rather than straight into downloading.
        click("繼續"); compose.waitText("排隊中…")
        click("取消"); gone("長阿含經")

        io { g.downloads.put("T0235", "金剛般若波羅蜜經", DlState.Failed("網路錯誤", 0, 0), dv) }
        compose.waitText("下載失敗：網路錯誤")
        click("重試")
        // Retry starts a real download from the server; awaitDownload keeps reporting the network
        // so the connectivity constraint is met.
        assertEquals("installed", env.awaitDownload("T0235")?.state)
        compose.waitText("離線包共佔 ${formatBytes(g.packStore.totalBytes())}")
        compose.onNodeWithText("下載辭典包", true).performClick()
        compose.waitUntil(30_000) { env.networkUp(); count("已安裝（$dv）") == 1 }
        assertEquals(0, count("有新版本", true))

        // A new data version on the server: the pack is marked, the dictionary offers an update.
        env.server.setDataVersion("2099.01")
        // Reloads the catalog so the app sees the new data version before the screen is reopened.
        runBlocking { g.loadCatalog() }
        back(); compose.waitText("1 部"); click("下載管理")
        compose.waitText("已安裝（$dv） · 有新版本")
        assertEquals(1, count("有新版本"))
        click("更新")
        compose.waitUntil(30_000) { env.networkUp(); count("已安裝（2099.01）") == 1 }
        // One 有新版本 remains, on the book pack, which was not updated.
        assertEquals(1, count("有新版本", true))

        click("金剛般若波羅蜜經"); compose.waitText("CBETA Online"); back()
        compose.waitText("已下載"); click("刪除")
        compose.waitText("尚未下載任何離線包")
        click("刪除辭典包")
        compose.waitText("下載辭典包")
    }

    @Test fun settingsThemeFontCapAndClearCache() {
        // A 2048-byte file in the juan cache, which formatBytes shows as 2 KB.
        File(g.app.cacheDir, "juan").apply { mkdirs() }.resolve("x.json").writeBytes(ByteArray(2048))
        openMe("設定")
        compose.waitText("線上經文快取 2 KB")
        val w = compose.activity.window
        val lightBars = { WindowCompat.getInsetsController(w, w.decorView).isAppearanceLightStatusBars }
        assertTrue(lightBars())
        click("夜間"); click("130%"); click("512 MB")
        // Settings are saved asynchronously, so the test polls the stored cap before reading the
        // other values.
        compose.waitUntil(5_000) { runBlocking { g.settings.settings.first() }.storageCapMb == 512 }
        val s = runBlocking { g.settings.settings.first() }
        // 130% corresponds to font step 3.
        assertEquals(ThemeMode.NIGHT, s.theme); assertEquals(3, s.fontStep)
        compose.waitUntil(5_000) { !lightBars() }                      // the night palette
        assertEquals(EnqueueResult.Refused("超過離線包儲存上限（512 MB），可在設定中調整"),
            runBlocking { g.downloads.enqueue("T0001", "長阿含經", 400L shl 20) })

        // What 清除快取 runs, on the UI thread: the rule's unconfined effect dispatcher may resume the
        // button's coroutine on the IO thread, where no toast can show (the app's main dispatcher can't).
        val catalogs = g.app.cacheDir.listFiles()!!.filter { it.name.startsWith("catalog.") }.sumOf { it.length() }
        // The expected total adds the catalog cache files, which clearing also removes, to the
        // 2048 bytes passed in.
        compose.runOnUiThread { runBlocking { ClearCacheAction(compose.activity, g, mutableLongStateOf(2048))() } }
        assertEquals("已清除 ${formatBytes(2048 + catalogs)}", ShadowToast.getTextOfLatestToast())
        back(); click("設定")
        compose.waitText("線上經文快取 0 B")
    }

    @Test fun aboutShowsVersionsLicenceAndOpensLink() {
        openMe("關於")
        compose.waitText("資料版本 ${g.catalog.dataVersion()} · 2025.R1")
        compose.onNodeWithText("版本 0.1.0", true).assertExists()
        compose.onNodeWithText("CC BY-NC-SA 3.0", true).assertExists()
        click("CBETA 授權條款")
        // The link must start an external view activity rather than navigate inside the app.
        val i = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://creativecommons.org/licenses/by-nc-sa/3.0/deed.zh_TW", i.dataString)
    }
}
