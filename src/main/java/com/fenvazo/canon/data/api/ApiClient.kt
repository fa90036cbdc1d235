package com.fenvazo.canon.data.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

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
