/*
 * Immutable values that identify one content pack and its version.
 */
package com.fenvazo.canon.data.pack

/**
 * PackInstaller rejects a header whose id differs; an empty dataVersion skips the version check.
 */
data class PackHeader(
    val id: String,
    val dataVersion: String,
    val title: String,
    val byline: String,
)
