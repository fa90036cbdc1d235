/*
 * Click handler that opens the reader at the captured bookmark's work, juan, lb and block.
 */
package com.fenvazo.canon.ui.me

import com.fenvazo.canon.data.db.BookmarkEntity
import com.fenvazo.canon.ui.Nav

class BookmarkOpenAction(
    private val nav: Nav,
    private val b: BookmarkEntity,
) : () -> Unit {
    override fun invoke() = nav.reader(b.workId, juan = b.juan, lb = b.lb, block = b.block)
}
