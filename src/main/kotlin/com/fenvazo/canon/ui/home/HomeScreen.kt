/*
 * Builds the home screen as one vertical lazy list. The list holds, in order: a header, a progress
 * row shown only once the user's last progress is known, a horizontal carousel of featured works,
 * a categories heading, a two-column grid of category cards, and a closing note. Featured cards
 * take their titles and details from the catalog repository, keyed by each entry's id. Every tap
 * is handed to `nav`, either directly or through small action objects, and none of it is handled
 * locally.
 */
package com.fenvazo.canon.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.CatalogRepository
import com.fenvazo.canon.domain.CatalogWork
import com.fenvazo.canon.domain.formatChars
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.theme.LocalCanon

/**
 * The list order is the carousel order. Each entry holds an id, two text labels and two colours,
 * and the card paints those colours as a gradient. If `catalog.work` finds no work for an id, the
 * card shows the bare id instead of the work's details.
 */
internal val FEATURED = listOf(
    Featured("T0235", "般若 · 應無所住而生其心", "金剛經", Color(0xFF1F2A30), Color(0xFF4A4438)),
    Featured("T0251", "般若 · 二百六十字", "心經", Color(0xFF2D2A22), Color(0xFF6B5A35)),
    Featured("T0262", "法華 · 開權顯實", "法華經", Color(0xFF3A1D24), Color(0xFF7A3A46)),
    Featured("T0945", "楞嚴 · 耳根圓通", "楞嚴經", Color(0xFF37221C), Color(0xFF71352D)),
    Featured("T0366", "淨土 · 執持名號", "阿彌陀經", Color(0xFF23302A), Color(0xFF4F6A55)),
    Featured("T2008", "禪宗 · 直指人心", "六祖壇經", Color(0xFF1D2823), Color(0xFF3D4B42)),
    Featured("T0842", "圓覺 · 十二菩薩問", "圓覺經", Color(0xFF262536), Color(0xFF4D4A6C)),
    Featured("T0475", "維摩 · 不二法門", "維摩詰經", Color(0xFF33261A), Color(0xFF7A5530)),
)

val SEARCH_HINTS = listOf("金剛經", "心經", "應無所住", "鳩摩羅什", "如來藏")

/**
 * Reads the last progress and the category list once per composition, then adds list items in a
 * fixed order, so the index of each item depends on whether the progress row is present.
 */
@Composable
fun HomeScreen(graph: AppGraph, nav: Nav) {
    val c = LocalCanon.current
    // Starts as null, so the progress row is missing on the first frame. It is added only after
    // the flow emits a non-null value, which shifts every later item down by one.
    val progress by graph.user.lastProgress.collectAsState(initial = null)
    val cats = graph.catalog.categories
    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(bottom = 32.dp)) {
        item { with(HomeScreenItem(c, graph, nav)) { Content() } }
        // A null value adds no item at all, rather than an empty one.
        progress?.let { p ->
            item { with(ProgressItem(c, nav, p)) { invoke() } }
        }
        // A pick builds an `OpenFeaturedWork` for the chosen entry and invokes it at once, so the
        // carousel itself knows nothing about navigation.
        item {
            RecommendedCarousel(
                featured = FEATURED,
                catalog = graph.catalog,
                onPick = { OpenFeaturedWork(nav, it)() },
            )
        }
        item { Spacer(Modifier.height(12.dp)) }
        item(content = ComposableSingletonsHomeScreen.categoriesHead)
        // Categories are laid out two per row.
        val rows = cats.chunked(2)
        // Each lazy item is one row of up to two cards. For example, 5 categories chunk into rows
        // of sizes [2, 2, 1], giving 3 items. The last row then gets one filler spacer.
        items(rows.size, contentType = NullContentType) { i ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Every card has weight 1f, so the cards in a row split its width equally. A tap
                // passes the category's `idx` to `nav.category`.
                rows[i].forEach { cat ->
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(16.dp))
                            .background(c.sheet)
                            .border(1.dp, c.line, RoundedCornerShape(16.dp))
                            .clickable { nav.category(cat.idx) }
                            .padding(horizontal = 18.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            cat.name,
                            style = MaterialTheme.typography.labelLarge,
                            color = c.ink,
                        )
                        // The card shows the category count, for example "12 部".
                        Text(
                            "${cat.count} 部",
                            style = MaterialTheme.typography.bodySmall,
                            color = c.muted,
                        )
                    }
                }
                // Keeps a lone card in the last row at half width.
                repeat(2 - rows[i].size) { Spacer(Modifier.weight(1f).height(0.dp)) }
            }
        }
        // Closing note in serif type. It sits after the grid, so it is the last item and gets the
        // list's 32dp bottom padding below it.
        item {
            Text(
                "所有經文與開示，均由宣公上人承擔藏歷，並以無盡藏之心回向一切眾生；非金錢所能償，唯有善願迴互。",
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
                style = MaterialTheme.typography.bodySmall.copy(
                    fontFamily = FontFamily.Serif,
                    lineHeight = 24.sp,
                ),
                color = c.muted,
            )
        }
    }
}

/**
 * Draws one carousel card at a fixed width and a minimum height, using a gradient between the
 * entry's two colours. `w` is null when the catalog has no work for the entry's id. In that case
 * the title line is empty and the footer shows only `f.id`.
 */
@Composable
internal fun FeaturedCard(f: Featured, w: CatalogWork?, onClick: () -> Unit) {
    Column(
        Modifier
            .width(232.dp)
            .heightIn(min = 250.dp)
            .background(Brush.linearGradient(listOf(f.from, f.to)))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            f.note,
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 12.sp,
                letterSpacing = 1.4.sp,
            ),
            color = Color(0xFFE0B091),
        )
        Spacer(Modifier.height(16.dp))
        Text(
            f.short,
            style = MaterialTheme.typography.headlineLarge.copy(
                fontSize = 32.sp,
                letterSpacing = 3.sp,
            ),
            color = Color(0xFFFFFAF0),
        )
        Spacer(Modifier.height(4.dp))
        // `orEmpty()` turns a missing work into an empty title, so the text and its spacing still
        // take up their place.
        Text(
            w?.title.orEmpty(),
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFFDDC8BA),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // Weighted with fill off, this gap stays at its 14dp height and does not stretch to fill
        // its share, even when the card is taller than its content.
        Spacer(Modifier.weight(1f, fill = false).height(14.dp))
        // A 1dp translucent white rule that separates the headline area from the byline area.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x2EFFFFFF)))
        Spacer(Modifier.height(10.dp))
        // With a work present, the footer shows the byline (one line, ellipsized) and a stats
        // line. Otherwise it shows only the id.
        if (w != null) {
            Text(
                w.byline,
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFFEAD9CB),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Joins the work's `juans` count with 卷, the `formatChars` output for its character
            // count, and its id, with " · " between the parts.
            Text(
                "${w.juans} 卷 · ${formatChars(w.chars)} · ${w.id}",
                style = MaterialTheme.typography.labelMedium,
                color = Color(0xFFEAD9CB),
            )
        } else {
            Text(
                f.id,
                style = MaterialTheme.typography.labelMedium,
                color = Color(0xFFEAD9CB),
            )
        }
    }
}

/** 推薦經典：橫向卡片列，點卡開經。 */
@Composable
internal fun RecommendedCarousel(featured: List<Featured>, catalog: CatalogRepository, onPick: (Featured) -> Unit) {
    // Side padding of 20dp keeps the first and last cards off the screen edges, and the cards are
    // spaced 12dp apart.
    LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // `catalog.work` is called for each card when it is composed, so cards scrolled out of
        // view are not looked up until they appear.
        items(featured.size) { i -> FeaturedCard(featured[i], catalog.work(featured[i].id)) { onPick(featured[i]) } }
    }
}
