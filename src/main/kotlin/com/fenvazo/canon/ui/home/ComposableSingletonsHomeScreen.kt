/*
 * Holds one composable lambda that renders the Categories section heading as a lazy list item.
 */
package com.fenvazo.canon.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.ui.common.SectionHead

internal object ComposableSingletonsHomeScreen {
  /**
   * Created once with the object, so every use gets the same lambda instance.
   */
  internal val categoriesHead: @Composable LazyItemScope.() -> Unit = {
      SectionHead("Categories", "部類", Modifier.padding(start = 20.dp,
          top = 32.dp, end = 20.dp, bottom = 0.dp))
  }
}
