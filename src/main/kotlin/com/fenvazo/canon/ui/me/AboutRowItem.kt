/*
 * Renders one lazy-list row that opens the "about" route when clicked, passing null where the
 * downloads row passes a count.
 */
package com.fenvazo.canon.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.RowItem

class AboutRowItem(
    private val nav: Nav,
) {
    @Composable
    fun LazyItemScope.Content() {
        RowItem("關於", "授權、資料版本、隱私", null, { nav.go("about") })
    }
}
