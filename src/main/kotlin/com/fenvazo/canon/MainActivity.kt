/*
 * Hosts the whole Compose UI: on creation it hands the application's shared graph to CanonRoot, so
 * every screen uses one graph.
 */
package com.fenvazo.canon

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.fenvazo.canon.ui.CanonRoot

/** 啟動頁：以應用級 [AppGraph] 顯示 [CanonRoot]。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CanonRoot((application as CanonApp).graph) }
    }
}
