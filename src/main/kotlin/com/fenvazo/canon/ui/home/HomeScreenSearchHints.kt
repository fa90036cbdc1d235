/*
 * Renders tappable search suggestions inside a caller's FlowRow: a muted label, then one text per
 * entry in SEARCH_HINTS. Tapping a hint passes its text and a mode number to nav.search.
 */
package com.fenvazo.canon.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.theme.CanonColors

/**
 * Holds the colors and nav as fields, so callers supply only the FlowRowScope when invoking it.
 */
internal class HomeScreenSearchHints(
    private val colors: CanonColors,
    private val nav: Nav,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        scope: FlowRowScope,
    ) {
        Text(
            "試試：",
            modifier = Modifier.padding(vertical = 14.dp),
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        for (h in SEARCH_HINTS)
            // Each hint is at least 48dp tall. Because padding comes after clickable, the padded
            // area also takes taps. For example, a two-character hint searches with mode 0, and a
            // five-character hint that doesn't end in 經 searches with mode 1.
            Text(
                h,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button) {
                        // Mode 1 for hints longer than three characters that don't end in 經, else mode 0.
                        nav.search(
                            h,
                            if (h.length > 3 && !h.endsWith("經")) 1 else 0,
                        )
                    }
                    .padding(horizontal = 6.dp, vertical = 12.dp),
                color = colors.ink,
                style = MaterialTheme.typography.bodyMedium,
            )
    }
}
