/*
 * Drives the home and library tabs through MainActivity. The home test follows the search hint, a
 * featured card, a category and back navigation. It then writes reading progress directly and
 * checks that continue-reading opens that juan. The library test checks that a category's count
 * appears once and that works page in by fifty behind a load-more row.
 */
package com.fenvazo.canon

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** J2 (home) and J3 (library), from MainActivity. */
@RunWith(AndroidJUnit4::class)
class HomeLibraryTest {
    private val env = AppEnv()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * With env as the outer rule, the server and graph are ready before the activity starts and
     * are torn down after it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun homeShowsCountsAndOpensSearchWorkCategoryAndReader() {
        compose.waitText("收錄 4 部 / 9 卷")
        compose.onNodeWithText("鳩摩羅什").performClick()
        compose.waitText("金剛般若波羅蜜經")           // the hint searched 經題 for the translator
        compose.onNodeWithText("首頁").performClick()
        compose.waitText("般若 · 二百六十字")
        compose.onNodeWithText("般若 · 二百六十字").performClick()
        compose.waitText("T0251")
        compose.onAllNodesWithText("唐 玄奘譯")[0].assertExists()
        compose.activity.onBackPressedDispatcher.let { compose.runOnUiThread { it.onBackPressed() } }
        compose.onNodeWithText("法華部").performClick()
        compose.waitText("妙法蓮華經")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        runBlocking { env.graph.user.saveProgress("T0262", "妙法蓮華經", 2, 3, 0, "0001c05") }
        compose.waitText("卷二 · 0001c05")
        compose.onNodeWithText("繼續閱讀").performClick()
        compose.waitText("妙法蓮華經 卷二")
    }

    @Test fun libraryListsCategoriesAndPagesWorksByFifty() {
        compose.waitText("書庫")
        compose.onNodeWithText("書庫").performClick()
        compose.waitText("經集部")
        assertEquals(1, count("60 部"))
        compose.onNodeWithText("經集部").performClick()
        compose.waitText("共 60 部")
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("載入更多"))
        // With 60 works paged by fifty, work 51 is absent until 載入更多 is pressed, and the row is
        // gone once all 60 are shown.
        assertEquals(0, count("雜經第五十一"))
        compose.onNodeWithText("載入更多").performClick()
        list.performScrollToNode(hasText("雜經第六十"))
        assertEquals(0, count("載入更多"))
        compose.onNodeWithText("雜經第六十").performClick()
        compose.waitText("T1059")
    }
}
