/*
 * Callable that, when invoked, opens the featured item's work through nav.
 */
package com.fenvazo.canon.ui.home

import com.fenvazo.canon.ui.Nav

internal class OpenFeaturedWork(val nav: Nav, val featured: Featured) : () -> Unit {
    override fun invoke() = nav.work(featured.id)
}
