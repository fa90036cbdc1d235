/*
 * Function object that maps any item, null included, to null.
 */
package com.fenvazo.canon.ui.me

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? { return null }
}
