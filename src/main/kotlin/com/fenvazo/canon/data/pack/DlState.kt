/*
 * Models each stage of a pack download; every state exposes done and total, and states that carry
 * no count report zero for them.
 */
package com.fenvazo.canon.data.pack

sealed interface DlState {
  val done: Long get() = 0L
  val total: Long get() = 0L
  /**
   * Paused and Failed are not active, so Enqueue can restart them.
   */
  val isActive: Boolean get() = this is Queued || this is Downloading || this is Verifying || this is Importing

  data object Idle : DlState
  data class Queued(override val total: Long) : DlState
  data class Downloading(override val done: Long, override val total: Long) : DlState
  data class Paused(override val done: Long, override val total: Long) : DlState
  data class Verifying(override val total: Long) : DlState
  data class Importing(override val total: Long) : DlState
  data object Installed : DlState
  data class Failed(val reason: String, override val done: Long, override val total: Long) : DlState
}
