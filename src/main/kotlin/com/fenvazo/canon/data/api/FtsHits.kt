/*
 * Serializable search response: hit count, hit list and timeout flag, all defaulted when absent.
 */
package com.fenvazo.canon.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FtsHits(val found: Int = 0, val results: List<FtsHit> = emptyList(), val timedOut: Boolean = false)
