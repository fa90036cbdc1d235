/*
 * Serializable record pointing to a pack by URL, byte size and SHA-256 digest.
 */
package com.fenvazo.canon.data.api

import kotlinx.serialization.Serializable

/**
 * Defaults let bytes and sha256 be absent when decoding.
 */
@Serializable
data class PackRef(
    val url: String,
    val bytes: Long = 0,
    val sha256: String = ""
)
