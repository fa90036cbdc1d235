/*
 * Serializable counts; any field missing from input decodes as 0.
 */
package com.fenvazo.canon.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Counts(
    val works: Int = 0,
    val hostedWorks: Int = 0,
    val juans: Int = 0,
)
