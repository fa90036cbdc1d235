/*
 * Serializable entry holding a juan number plus optional title and lb, both defaulting to null.
 */
package com.fenvazo.canon.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TocJuan(val juan: Int, val title: String? = null, val lb: String? = null)
