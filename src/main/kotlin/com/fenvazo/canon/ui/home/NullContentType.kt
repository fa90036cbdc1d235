/*
 * A content-type function that returns null for every item.
 */
package com.fenvazo.canon.ui.home

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
