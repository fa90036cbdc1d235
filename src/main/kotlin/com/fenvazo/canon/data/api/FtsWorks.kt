/*
 * Serializable search result holding a match count, works, and a timeout flag.
 */
package com.fenvazo.canon.data.api

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so input that omits it still decodes.
 */
@Serializable
data class FtsWorks(
    val found: Int = 0,
    val works: List<FtsWork> = emptyList(),
    val timedOut: Boolean = false
)
