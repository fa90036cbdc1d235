package com.fenvazo.canon.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.RowItem

class DictRowItem(
    private val nav: Nav,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Passes null as the third argument, unlike the downloads row's count.
        RowItem("佛學辭典", "查名相，可離線", null, { nav.dict() })
    }
}
