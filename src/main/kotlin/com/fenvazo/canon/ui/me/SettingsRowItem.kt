/*
 * Renders one lazy-list row that opens the "settings" route when clicked, passing null where the
 * downloads row passes a count.
 */
package com.fenvazo.canon.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.RowItem

class SettingsRowItem(
    private val nav: Nav,
) {
    @Composable
    fun LazyItemScope.Content() {
        RowItem("設定", "主題、字號、儲存上限、清除快取", null, { nav.go("settings") })
    }
}
