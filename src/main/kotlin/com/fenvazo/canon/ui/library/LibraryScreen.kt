/*
 * Shows the library as a list of catalog categories and, for a chosen category, its works, both as
 * lazy lists built from graph.catalog. LibraryScreen puts a count header above one row per
 * category, and tapping a row passes the category's idx to nav.category. CategoryScreen uses that
 * idx to find its title and to load its works in a LaunchedEffect. While loading it shows a
 * spinner, then a page of works that grows by PAGE_SIZE each time the load-more button is pressed.
 */
package com.fenvazo.canon.ui.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.db.CategoryEntity
import com.fenvazo.canon.domain.CatalogWork
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.Eyebrow
import com.fenvazo.canon.ui.common.GhostButton
import com.fenvazo.canon.ui.common.Loading
import com.fenvazo.canon.ui.common.RowItem
import com.fenvazo.canon.ui.common.TopBar
import com.fenvazo.canon.ui.theme.CanonColors
import com.fenvazo.canon.ui.theme.LocalCanon

@Composable
fun LibraryScreen(graph: AppGraph, nav: Nav) {
    val c = LocalCanon.current
    val cats = graph.catalog.categories
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
    ) {
        item { LibraryHeader(cats, graph, c) }
        // Rows are keyed by idx, so two categories sharing an idx would break the lazy list, since
        // its keys must be unique.
        items(cats, key = { it.idx }) { cat -> LibraryCategoryItem(cat, nav) }
    }
}

@Composable
fun CategoryScreen(graph: AppGraph, nav: Nav, idx: Int) {
    val c = LocalCanon.current
    // An unknown idx gives an empty title.
    val name = graph.catalog.categories.firstOrNull { it.idx == idx }?.name.orEmpty()
    // Null means still loading, which is different from an empty category.
    var works by remember { mutableStateOf<List<CatalogWork>?>(null) }
    // Starts at 1, so the first view shows up to PAGE_SIZE works, which is 50.
    var page by remember { mutableStateOf(1) }

    // Loads again when idx changes, and the earlier load is cancelled.
    LaunchedEffect(idx) { works = graph.catalog.worksIn(idx) }

    Column(Modifier.fillMaxSize()) {
        TopBar(title = name, onBack = nav::back)
        // Copying the delegated state into a local lets the null check smart-cast it to a list.
        when (val list = works) {
            null -> Loading()
            else -> {
                // Shows the first page * PAGE_SIZE works, so page 2 shows up to 100; take returns the
                // whole list when it is shorter.
                val shown = list.take(page * PAGE_SIZE)
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 0.dp, bottom = 24.dp),
                ) {
                    // The header counts the whole loaded list, not only the works shown so far.
                    item { CategoryHeader(list, c) }
                    // Each work is keyed by its id, which keeps a row's state in place when more
                    // works are added below it.
                    items(shown, key = { it.id }) { work -> WorkRow(work, nav) }
                    // The load-more row appears only while works are hidden; with 120 works it
                    // goes away at page 3.
                    if (shown.size < list.size) {
                        item { LoadMore { page++ } }
                    }
                }
            }
        }
    }
}

// Number of works added to a category list per page.
const val PAGE_SIZE = 50

/** 書庫頁首：部類數與作品總數。 */
@Composable
private fun LibraryHeader(cats: List<CategoryEntity>, graph: AppGraph, c: CanonColors) {
    Column(Modifier.padding(top = 24.dp, bottom = 8.dp)) {
        Eyebrow("Library")
        Text("書庫", color = c.ink, style = MaterialTheme.typography.headlineMedium)
        // The total comes from allWorks() in the catalog and is not a sum of the per-category
        // counts.
        Text("${cats.size} 部類 · ${graph.catalog.allWorks().size} 部", color = c.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun LibraryCategoryItem(cat: CategoryEntity, nav: Nav) {
    // Shows the stored cat.count without loading the works, and the tap passes idx, which
    // CategoryScreen matches to find the name.
    RowItem(cat.name, null, "${cat.count} 部", { nav.category(cat.idx) })
}

@Composable
private fun CategoryHeader(list: List<CatalogWork>, c: CanonColors) {
    Text("共 ${list.size} 部", color = c.muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 12.dp))
}

@Composable
private fun WorkRow(work: CatalogWork, nav: Nav) {
    // The trailing text puts the juan count on the first line and the work id on the second.
    RowItem(work.title, work.byline, "${work.juans} 卷\n${work.id}", { nav.work(work.id) })
}

@Composable
private fun LoadMore(onClick: () -> Unit) {
    // The spacer and the button go in the same lazy item, so the gap appears only while the button
    // does.
    Spacer(Modifier.height(12.dp))
    GhostButton("載入更多", onClick)
}
