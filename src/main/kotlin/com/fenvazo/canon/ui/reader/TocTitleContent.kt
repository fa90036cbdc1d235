/*
 * Renders the table-of-contents title as one lazy-list item, using the ink color from the supplied
 * palette and the theme's large title style.
 */
package com.fenvazo.canon.ui.reader

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.fenvazo.canon.ui.theme.CanonColors

class TocTitleContent(
    private val c: CanonColors,
) {
    /**
     * As an extension on LazyItemScope, this can only be invoked inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Heading semantics let screen readers jump to this title as a section heading.
        Text(
            "目錄",
            modifier = Modifier
                .padding(top = 20.dp, bottom = 8.dp)
                .semantics { heading() },
            color = c.ink,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
