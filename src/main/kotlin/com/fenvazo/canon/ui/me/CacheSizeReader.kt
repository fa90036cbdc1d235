/*
 * Reports the library's cache size in bytes, fetched again on every call.
 */
package com.fenvazo.canon.ui.me

import com.fenvazo.canon.AppGraph

class CacheSizeReader(
    private val graph: AppGraph,
) {
    fun read(): Long = graph.library.cacheBytes()
}
