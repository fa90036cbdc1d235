package com.fenvazo.canon.ui.me

/** Default per-item lookup that yields null for every item. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item, including null, yields null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
