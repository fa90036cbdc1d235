/*
 * Serializable work record; only id lacks a default, so its key must be present when decoding.
 */
package com.fenvazo.canon.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FtsWork(
    @SerialName("search_results") val searchResults: Int = 0,
    val id: String, val title: String = "", val byline: String = "",
    val juans: List<Int> = emptyList(), val chars: Int = 0,
)
