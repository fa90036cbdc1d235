/*
 * Serializable word plus its list of rows; missing fields decode to empty defaults.
 */
package com.fenvazo.canon.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DictLookup(
    val word: String = "",
    val data: List<DictLookupRow> = emptyList(),
)
