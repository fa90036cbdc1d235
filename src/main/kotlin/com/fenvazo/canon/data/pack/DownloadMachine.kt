/*
 * Advances a pack download through its stages: reduce returns the next state for a state and
 * event, and returns the state unchanged when the event does not apply there, while encode and
 * decode convert states to and from a kind name with two counts.
 */
package com.fenvazo.canon.data.pack

object DownloadMachine {
  fun reduce(s: DlState, e: DlEvent): DlState = when (e) {
    is DlEvent.Enqueue -> if (!s.isActive) DlState.Queued(e.total) else s
    is DlEvent.Progress -> when (s) {
      is DlState.Queued, is DlState.Downloading -> DlState.Downloading(e.done, e.total)
      else -> s
    }
    // Pausing keeps the counts; from Queued, done is 0.
    DlEvent.Pause -> when (s) {
      is DlState.Queued, is DlState.Downloading -> DlState.Paused(s.done, s.total)
      else -> s
    }
    // Resume re-queues with only the total, so Paused(300, 1000) becomes Queued(1000) and reports
    // done 0 until the next Progress.
    DlEvent.Resume -> when (s) {
      is DlState.Paused -> DlState.Queued(s.total)
      is DlState.Failed -> DlState.Queued(s.total)
      else -> s
    }
    // Cancel resets any state except Installed to Idle, including Paused and Failed.
    DlEvent.Cancel -> if (s == DlState.Installed) s else DlState.Idle
    DlEvent.Downloaded -> when (s) {
      is DlState.Downloading, is DlState.Queued -> DlState.Verifying(s.total)
      else -> s
    }
    DlEvent.Verified -> if (s is DlState.Verifying) DlState.Importing(s.total) else s
    DlEvent.Imported -> if (s is DlState.Importing) DlState.Installed else s
    is DlEvent.Error -> when (s) {
      // Errors are ignored here; any other state, Failed included, becomes Failed with the new
      // reason and its current counts.
      DlState.Idle, DlState.Installed, is DlState.Paused -> s
      else -> DlState.Failed(e.reason, s.done, s.total)
    }
  }

  /** Encode state as (kind, done, total). */
  fun encode(s: DlState): Triple<String, Long, Long> = when (s) {
    DlState.Idle -> Triple("idle", 0L, 0L)
    is DlState.Queued -> Triple("queued", 0L, s.total)
    is DlState.Downloading -> Triple("downloading", s.done, s.total)
    is DlState.Paused -> Triple("paused", s.done, s.total)
    is DlState.Verifying -> Triple("verifying", s.total, s.total)
    is DlState.Importing -> Triple("importing", s.total, s.total)
    DlState.Installed -> Triple("installed", 0L, 0L)
    is DlState.Failed -> Triple("failed", s.done, s.total)
  }

  /** Decode (kind, done, total, error) into a state; unknown kinds become Idle. */
  fun decode(state: String, done: Long, total: Long, error: String?): DlState = when (state) {
    "queued" -> DlState.Queued(total)
    "downloading" -> DlState.Downloading(done, total)
    "paused" -> DlState.Paused(done, total)
    "verifying" -> DlState.Verifying(total)
    "importing" -> DlState.Importing(total)
    "installed" -> DlState.Installed
    "failed" -> DlState.Failed(error ?: "", done, total)
    else -> DlState.Idle
  }
}
