/*
 * The first start runs with no server: the app must show the offline gate, then load the catalog
 * after the server starts and retry is pressed. A later start is then simulated by stopping the
 * server and building a new graph over the same database. The catalog must load from cache, and a
 * recreated activity must still reach the library.
 */
package com.fenvazo.canon

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvazo.canon.data.CatalogState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** J1: the catalog gate, from MainActivity. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    /**
     * serverUp = false makes the first catalog load fail, which brings up the gate.
     */
    private val env = AppEnv(serverUp = false)
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test fun firstStartRetriesThenWorksOfflineFromCache() {
        compose.waitText("暫時無法連線")
        // Restarted on the same port so the address the app already holds still works.
        env.server.start(env.server.port())
        compose.onNodeWithText("重試").performClick()
        compose.waitText("書庫")

        // A later start: no server, a new graph over the same database.
        env.server.stop()
        env.freshGraph()
        // Loaded blocking, so the state can be read right after.
        runBlocking { env.graph.loadCatalog() }
        val s = env.graph.catalog.state.value
        assertEquals(true, (s as CatalogState.Ready).fromCache)
        // The activity is rebuilt after the graph was replaced and must still reach the library
        // tab.
        compose.activityRule.scenario.recreate()
        compose.waitText("書庫")
    }
}
