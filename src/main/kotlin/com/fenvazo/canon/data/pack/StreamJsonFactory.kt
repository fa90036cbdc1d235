package com.fenvazo.canon.data.pack

import java.io.Reader

/** Opens a [StreamJson] over a Reader. */
fun interface StreamJsonFactory {
    /**
     * The returned reader is Closeable; the caller closes it after parsing.
     */
    fun open(reader: Reader): StreamJson
}
