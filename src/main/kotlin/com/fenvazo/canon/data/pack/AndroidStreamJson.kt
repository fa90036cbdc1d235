/*
 * Adapts Android's streaming android.util.JsonReader to the StreamJson interface so BlockJson's
 * readers can run on the platform parser. Each call forwards one-to-one to the wrapped reader,
 * which keeps its own cursor, so callers must keep JsonReader's order of begin, name, value and
 * end calls. Only peek translates, mapping each platform token to the matching StreamJson.Token.
 */
package com.fenvazo.canon.data.pack

import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.io.Reader

/** Thin [StreamJson] over Android's streaming [JsonReader]. */
class AndroidStreamJson(reader: Reader) : StreamJson {
    /**
     * Created once per instance over the given Reader; closing this JsonReader also closes that
     * Reader.
     */
    private val reader = JsonReader(reader)

    override fun beginObject() = reader.beginObject()
    override fun endObject() = reader.endObject()
    override fun beginArray() = reader.beginArray()
    override fun endArray() = reader.endArray()
    override fun hasNext(): Boolean = reader.hasNext()
    override fun nextName(): String = reader.nextName()
    override fun nextString(): String = reader.nextString()
    override fun nextInt(): Int = reader.nextInt()
    @Throws(IOException::class)
    override fun nextLong(): Long = reader.nextLong()
    @Throws(IOException::class)
    override fun nextBoolean(): Boolean = reader.nextBoolean()
    override fun nextNull() = reader.nextNull()
    override fun skipValue() = reader.skipValue()
    @Throws(IOException::class)
    override fun close() = reader.close()

    override fun peek(): StreamJson.Token = when (reader.peek()) {
        JsonToken.BEGIN_ARRAY -> StreamJson.Token.BEGIN_ARRAY
        JsonToken.END_ARRAY -> StreamJson.Token.END_ARRAY
        JsonToken.BEGIN_OBJECT -> StreamJson.Token.BEGIN_OBJECT
        JsonToken.END_OBJECT -> StreamJson.Token.END_OBJECT
        JsonToken.NAME -> StreamJson.Token.NAME
        JsonToken.STRING -> StreamJson.Token.STRING
        JsonToken.NUMBER -> StreamJson.Token.NUMBER
        JsonToken.BOOLEAN -> StreamJson.Token.BOOLEAN
        JsonToken.NULL -> StreamJson.Token.NULL
        JsonToken.END_DOCUMENT, null -> StreamJson.Token.END_DOCUMENT
    }

    /**
     * Lets callers build a parser for any Reader without naming this class.
     */
    companion object { val FACTORY: StreamJsonFactory = StreamJsonFactory { AndroidStreamJson(it) } }
}
