package com.fenvazo.canon.ui.home

/**
 * Ignores its argument and always returns null, for any item.
 */
private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
