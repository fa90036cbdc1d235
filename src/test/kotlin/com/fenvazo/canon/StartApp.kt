/*
 * A manual launcher: starts AppEnv and then MainActivity, waits for the home title, prints the
 * semantics tree and tries to draw the window into a PNG. Native graphics mode is what lets the
 * drawing produce pixels. Where it cannot, runCatching prints the failure and the test still
 * passes.
 */
package com.fenvazo.canon

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not part of the default test run): the content-server stand-in, then MainActivity;
 * waits for the home tab, prints what the screen shows and saves target/start.png where
 * Robolectric's native graphics work. `mvn -B test -Dtest=StartApp`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val env = AppEnv()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test fun start() {
        compose.waitText("漢文大藏經")
        compose.waitForIdle()
        // The unmerged tree, down to depth 40, so that nested text nodes appear in the dump.
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = 40))
        runCatching {
            val view = compose.activity.window.decorView
            // createBitmap throws on a zero width or height, which is one reason the waitForIdle
            // above comes first.
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            // The path is relative to the working directory the test runs in.
            File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/start.png")
        }.onFailure { println("no PNG: $it") }
    }
}
