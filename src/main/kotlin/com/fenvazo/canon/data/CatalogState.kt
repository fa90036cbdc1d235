/*
 * Catalog status: loading, failed with message, or ready with version and cache flag.
 */
package com.fenvazo.canon.data

sealed interface CatalogState {
    data object Loading : CatalogState
    data class Failed(val message: String) : CatalogState
    data class Ready(val dataVersion: String, val fromCache: Boolean) : CatalogState
}
