/*
 * Exposes the shared AppGraph, created on first read of graph.
 */
package com.fenvazo.canon

import android.app.Application

class CanonApp : Application() {
    /** 应用级单例：基础设施 + 仓库（手动依赖注入）。 */
    val graph: AppGraph by lazy { AppGraph.get(this) }
}
