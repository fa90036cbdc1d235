/*
 * Holds one dictionary's name with its entry as HTML text.
 */
package com.fenvazo.canon.data

data class DictEntryView(
    val dictName: String,
    val html: String,
)
