/*
 * Bundles a navigator and one installed work into a callback that opens that work.
 */
package com.fenvazo.canon.ui.me

import com.fenvazo.canon.data.db.InstalledWorkEntity
import com.fenvazo.canon.ui.Nav

internal class OpenWorkAction(
    private val nav: Nav,
    private val work: InstalledWorkEntity,
) : (() -> Unit) {

    override fun invoke() {
        // Only the entity's workId is passed on.
        nav.work(work.workId)
    }
}
