package com.fenvazo.canon.data.pack

import java.io.Closeable
import java.io.IOException

/**
 * Minimal streaming (pull) JSON reader.
 */
interface StreamJson : Closeable {
    enum class Token { BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT }

    /**
     * Reports the kind of the next token without consuming it.
     */
    fun peek(): Token

    fun beginObject()
    fun endObject()
    fun beginArray()
    fun endArray()

    /** True when the current array/object has another element (or is not at its end). Does not advance. */
    fun hasNext(): Boolean

    fun nextName(): String
    fun nextString(): String
    fun nextInt(): Int
    @Throws(IOException::class)
    fun nextLong(): Long
    @Throws(IOException::class)
    fun nextBoolean(): Boolean
    fun nextNull()

    /**
     * Discards the next value so unknown fields can be passed over.
     */
    fun skipValue()
}
