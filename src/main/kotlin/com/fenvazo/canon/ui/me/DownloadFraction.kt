package com.fenvazo.canon.ui.me

import com.fenvazo.canon.data.pack.DlState

/** 下載進度，限制在 0–1。 */
internal fun DownloadFraction(s: DlState): () -> Float =
    { if (s.total > 0) (s.done.toFloat() / s.total).coerceIn(0f, 1f) else 0f }
