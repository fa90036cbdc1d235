/*
 * Turns Compose's text-selection toolbar requests into callbacks for the caller and tracks status
 * itself instead of drawing a menu; paste, cut and select-all actions are ignored.
 */
package com.fenvazo.canon.ui.dict

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/**
 * 不显示任何菜单的 [TextToolbar]：[showMenu] 时把复制回调经 [onShow] 交出去，
 * [hide] 时调用 [onHide]。
 */
class LookupToolbar(
    private val onShow: (() -> Unit) -> Unit,
    private val onHide: () -> Unit,
) : TextToolbar {
    override var status: TextToolbarStatus = TextToolbarStatus.Hidden
        private set

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        // Status becomes Shown even when onCopyRequested is null, so status can read Shown while
        // onShow was never called.
        status = TextToolbarStatus.Shown
        // 有可复制的选区时，把复制回调交给调用方处理。
        if (onCopyRequested != null) onShow(onCopyRequested)
    }

    override fun hide() {
        status = TextToolbarStatus.Hidden
        onHide()
    }
}
