/*
 * Click handler that deletes the captured bookmark by its id. The delete is launched in the given
 * scope, so invoking it returns at once.
 */
package com.fenvazo.canon.ui.me

import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.db.BookmarkEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BookmarkDeleteAction(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val b: BookmarkEntity,
) : () -> Unit {
    override fun invoke() {
        scope.launch { graph.user.deleteBookmark(b.id) }
    }
}
