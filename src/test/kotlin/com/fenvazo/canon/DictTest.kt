/*
 * Walks the dictionary screen end to end. With no pack installed it shows suggestions, an entry
 * and a not-found message served by the server. The pack is then installed and the server stopped,
 * so the same flow must succeed from the local pack alone.
 */
package com.fenvazo.canon

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** J10: the dictionary from 我的 → 佛學辭典, through the server, then from the installed dictionary pack. */
@RunWith(AndroidJUnit4::class)
class DictTest {
    private val env = AppEnv()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * Replaces the search field's whole text, so each query starts clean.
     */
    private fun type(q: String) = compose.onNode(hasSetTextAction()).performTextReplacement(q)

    @Test fun suggestsAndLooksUpOnlineThenOfflineAfterInstall() {
        compose.waitText("書庫")
        compose.onNode(hasText("我的") and isSelectable()).performClick()
        compose.onNodeWithText("佛學辭典").performClick()
        compose.waitText("尚未安裝辭典")
        type("般若")
        compose.waitText("般若波羅蜜")
        compose.onNodeWithText("般若波羅蜜").performClick()
        compose.waitText("六波羅蜜之一")
        compose.onNodeWithText("佛光大辭典").assertExists()
        type("無此詞")
        compose.onNodeWithText("查詢").performClick()
        compose.waitText("查無「無此詞」")

        // Installs the dictionary pack under the __dict__ id with its manifest size, then stops
        // the server so later lookups can only be answered offline.
        env.install("__dict__", env.graph.catalog.manifest!!.dict!!.bytes)
        env.server.stop()
        // Waiting for the not-installed notice to vanish shows the screen has picked up the new
        // pack.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("尚未安裝辭典", substring = true).fetchSemanticsNodes().isEmpty() }
        type("菩")
        compose.waitText("菩薩")
        compose.onNodeWithText("菩薩").performClick()
        compose.waitText("覺有情")
        compose.onNodeWithText("丁福保佛學大辭典").assertExists()
    }
}
