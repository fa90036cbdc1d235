/*
 * Serializable row whose three fields fall back to zero or empty when absent.
 */
package com.fenvazo.canon.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DictLookupRow(
    val dictid: Int = 0,
    val dict: String = "",
    val expl: String = "",
)
