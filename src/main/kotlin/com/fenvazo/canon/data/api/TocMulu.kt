/*
 * Holds one serializable table-of-contents entry; any field missing from the input decodes to its
 * default.
 */
package com.fenvazo.canon.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TocMulu(
    val indent: Int = 1,
    val title: String = "",
    val juan: Int = 1,
    val lb: String? = null
)
