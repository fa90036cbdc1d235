/*
 * Draws one card in a lazy list that resumes reading from a saved progress record. The card shows
 * a red label, the work's title and the saved juan and lb position. Tapping anywhere on the card
 * hands the record's stored position to nav.reader. Colors come from the injected CanonColors, and
 * text styles come from the current MaterialTheme.
 */
package com.fenvazo.canon.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.data.db.ProgressEntity
import com.fenvazo.canon.domain.chineseNumber
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.theme.CanonColors

/**
 * Holds everything one card needs, so a list can build one instance per progress record and call
 * invoke inside its item block.
 */
internal class ProgressItem(
    private val colors: CanonColors,
    private val nav: Nav,
    private val entity: ProgressEntity,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from a lazy list item
     * block; the body never uses the receiver, which is why the warning is suppressed.
     */
    @Composable
            @Suppress("UnusedReceiverParameter")
            fun LazyItemScope.invoke() {
                Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The order of modifiers matters: background, border and clickable come before
                    // padding, so the fill, outline and tap target all cover the full card,
                    // including its 16dp inset.
                    Row(
                        modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(colors.sheet)
                            .border(1.dp, colors.lineSoft)
                            .clickable(role = Role.Button) {
                                // Forwards all four saved position fields unchanged, including a
                                // null lb, so the reader opens at the recorded spot.
                                nav.reader(entity.workId, entity.juan, entity.lb, entity.block)
                            }
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Box(modifier = Modifier.width(3.dp).height(44.dp).background(colors.red))
                        Spacer(modifier = Modifier.width(14.dp))
                        // weight(1f) gives this column the width left after the bar, the spacer
                        // and the chevron, so a long title is ellipsized instead of pushing the
                        // chevron out.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "繼續閱讀",
                                color = colors.red,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Text(
                                text = entity.workTitle,
                                color = colors.ink,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // For juan 3 with lb "x", the text is 卷 + chineseNumber(3) + " · x";
                            // when lb is null the suffix is empty.
                            Text(
                                text = "卷${chineseNumber(entity.juan)}${entity.lb?.let { " · $it" } ?: ""}",
                                color = colors.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text(text = "›", color = colors.red, style = MaterialTheme.typography.headlineSmall)
                    }
                }
            }
}
