package com.fenvazo.canon.ui.me

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // Reads the item at p1 on each call; p1 must be in range.
        return contentType(items[p1])
    }

}
