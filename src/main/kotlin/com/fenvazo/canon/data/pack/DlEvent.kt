/*
 * Inputs to the download state machine: queuing with a total, progress counts, user controls,
 * stage completions and failures with a reason.
 */
package com.fenvazo.canon.data.pack

sealed interface DlEvent {
  data class Enqueue(val total: Long) : DlEvent
  data class Progress(val done: Long, val total: Long) : DlEvent
  data object Pause : DlEvent
  data object Resume : DlEvent
  data object Cancel : DlEvent
  data object Downloaded : DlEvent
  data object Verified : DlEvent
  data object Imported : DlEvent
  data class Error(val reason: String) : DlEvent
}
