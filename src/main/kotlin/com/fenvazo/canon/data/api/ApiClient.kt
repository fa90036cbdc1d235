package com.fenvazo.canon.data.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import com.fenvazo.canon.data.pack.BlockJson
import com.fenvazo.canon.data.pack.StreamJsonFactory
import com.fenvazo.canon.domain.Juan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** 把 OkHttp [Call] 转为协程挂起调用。 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // Once the coroutine is cancelled it has already finished, so a later failure is
            // dropped.
            if (!cont.isCancelled) cont.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            // Every HTTP status resumes here, not only success codes.
            cont.resume(response)
        }
    })
    // Cancelling the coroutine cancels the call. Any throw from cancel() is swallowed.
    cont.invokeOnCancellation {
        try {
            cancel()
        } catch (_: Throwable) {
        }
    }
}

/**
 * Thin online client for the content API under [base].
 * Errors: non-2xx -> [HttpStatusException]; gzip/chunking is transparent (okhttp).
 *
 * [juan] does not buffer the whole response: it hands the ResponseBody's
 * character stream straight to [StreamJsonFactory.open] and decodes from
 * that stream. [juanRaw] returns the raw body string.
 */
class ApiClient(
    val base: String,
    val http: OkHttpClient,
    // Streaming decoder used by [juan] to read the response body.
    private val json: StreamJsonFactory,
) {
    /** Resolve a path or absolute URL against the configured [base]. */
    fun url(pathOrUrl: String): HttpUrl = resolve(baseUrl, pathOrUrl)

    /**
     * Resolve a path or URL strictly within the configured API [baseUrl].
     * Anything that does not parse, or that resolves to a different
     * scheme, host or port, is rejected with IllegalArgumentException.
     */
    companion object {
        fun resolve(base: HttpUrl, pathOrUrl: String): HttpUrl {
            // HttpUrl.resolve returns null when the reference cannot be parsed, and an absolute
            // URL replaces the base entirely, so the result is checked against the base below.
            val resolved = base.resolve(pathOrUrl)
                ?: throw IllegalArgumentException("bad url $pathOrUrl")
            // Reject any parsed result that left the base scheme/host/port.
            require(resolved.host == base.host && resolved.port == base.port &&
                    resolved.scheme == base.scheme) { "refusing non-base url $resolved" }
            return resolved
        }
    }

    /**
     * Parsed once at construction, so a malformed base throws IllegalArgumentException from the
     * constructor.
     */
    private val baseUrl: HttpUrl = base.toHttpUrl()

    // kotlinx Json codec for the API endpoints (tolerant of extra fields).
    private val codec = Json {
        ignoreUnknownKeys = true
        isLenient = true
        // A null or unknown value for a non-nullable field that has a default falls back to that
        // default instead of failing.
        coerceInputValues = true
    }

    /** Build an HttpUrl by appending single-dir path segments to the base. */
    private fun seg(vararg segments: String): HttpUrl =
        baseUrl.newBuilder().apply { segments.forEach { addPathSegment(it) } }.build()

    /** GET /api/v1/app/manifest -> online manifest. */
    suspend fun manifest(): Manifest = getJson(seg("api", "v1", "app", "manifest"))

    /**
     * GET /api/v1/juan/{id}/{juan}.
     * Streams [call]'s ResponseBody (no whole-body materialisation) into the
     * shared decoder on [Dispatchers.IO], since the body stream is blocking I/O.
     * [call]'s non-2xx [HttpStatusException] propagates unchanged.
     */
    suspend fun juan(id: String, juan: Int): Juan =
        withContext(Dispatchers.IO) {
            // The response is closed even when decoding throws.
            call(seg("api", "v1", "juan", id, juan.toString())).use { response ->
                val body = response.body ?: throw IOException("empty body")
                // Decoding must finish inside both use blocks, since closing the response also
                // closes this character stream.
                json.open(body.charStream()).use {
                    BlockJson.readJuan(it)
                }
            }
        }

    /** Raw body string (for non-streaming callers). */
    suspend fun juanRaw(id: String, juan: Int): String =
        withContext(Dispatchers.IO) {
            call(seg("api", "v1", "juan", id, juan.toString())).use { response ->
                response.body?.string() ?: throw IOException("empty body")
            }
        }

    /** GET /api/v1/toc/{id} → toc. */
    suspend fun toc(id: String): TocResponse =
        getJson(seg("api", "v1", "toc", id))

    /** GET /api/v1/fts/{id}/{term} → fts-hit. */
    suspend fun ftsInWork(id: String, term: String, limit: Int = 50): FtsHits {
        // addPathSegment percent-encodes the term, so a '/' or '?' in it stays inside one segment
        // instead of adding path levels or a query.
        val url = seg("api", "v1", "fts", id, term).newBuilder()
            .addQueryParameter("limit", limit.toString()).build()
        return getJson(url)
    }

    /**
     * GET /api/v1/fts/works/{term} → works-fts-hit — the cross-work
     * complement of [ftsInWork].
     */
    suspend fun ftsWorks(term: String, limit: Int = 50): FtsWorks {
        val url = seg("api", "v1", "fts", "works", term).newBuilder()
            .addQueryParameter("limit", limit.toString()).build()
        return getJson(url)
    }

    /** GET /api/v1/dict/suggest/{term} → headword JSON array. */
    suspend fun dictSuggest(term: String): List<String> =
        getJson(seg("api", "v1", "dict", "suggest", term))

    /** GET /api/v1/dict/lookup/{term} → dict-entry. */
    suspend fun dictLookup(term: String): DictLookup =
        getJson(seg("api", "v1", "dict", "lookup", term))

    /**
     * T must be reified because decodeFromString looks up the serializer for T at the call site,
     * and reified requires inline.
     */
    private suspend inline fun <reified T> getJson(url: HttpUrl): T {
        // Blocking okhttp call + body-IO -> IO dispatcher.
        val text = withContext(Dispatchers.IO) {
            call(url).use { response ->
                response.body?.string() ?: throw IOException("empty body")
            }
        }
        // The body has already been read into a string and the response closed, so decoding no
        // longer touches the network.
        return codec.decodeFromString<T>(text)
    }

    @Throws(HttpStatusException::class)
    suspend fun call(url: HttpUrl): Response {
        // Refuse calls that drift off the configured base host.
        require(url.host == baseUrl.host && url.port == baseUrl.port) { "refusing non-base host ${url.host}" }
        val r = http.newCall(Request.Builder().url(url).build()).await()
        if (!r.isSuccessful) {
            // The caller never receives this response, so it must be closed here or its connection
            // is never released.
            r.close()
            // The status code stays readable after close; only the body is gone.
            throw HttpStatusException(r.code, "HTTP ${r.code}")
        }
        return r
    }
}
