package com.fenvazo.canon.ui.me

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Index must be in range; null items are passed to contentType unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
