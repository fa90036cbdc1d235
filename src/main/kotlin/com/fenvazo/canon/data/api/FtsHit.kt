/*
 * Serializable hit: juan must be present, lb may be null, and paragraph defaults to empty.
 */
package com.fenvazo.canon.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FtsHit(
    val juan: Int,
    val lb: String? = null,
    val paragraph: String = "",
)
