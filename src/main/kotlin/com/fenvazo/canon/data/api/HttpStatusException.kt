package com.fenvazo.canon.data.api

import java.io.IOException

/** 携带 HTTP 状态码的 IOException */
class HttpStatusException(
    val code: Int,
    message: String
) : IOException(message)
