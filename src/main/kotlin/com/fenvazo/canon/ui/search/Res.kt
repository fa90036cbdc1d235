/*
 * Models an async load as idle, busy, a successful value, or an error message.
 */
package com.fenvazo.canon.ui.search

/** 异步加载状态。 */
sealed interface Res<out T> {
    data object Idle : Res<Nothing>
    data object Busy : Res<Nothing>
    data class Ok<T>(val v: T) : Res<T>
    data class Err(val msg: String) : Res<Nothing>
}
