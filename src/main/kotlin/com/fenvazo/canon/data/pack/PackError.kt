package com.fenvazo.canon.data.pack

/** Typed pack-install failures; the variant names the cause. */
sealed class PackError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** A pack could not be written, read, or extracted. */
    class Corrupt(message: String, cause: Throwable? = null) : PackError(message, cause)
    /** Downloaded file size != expected size. */
    class SizeMismatch(val expected: Long, val actual: Long) :
        PackError("size mismatch: expected $expected got $actual")
    /** Downloaded file sha256 != expected sha256. */
    class ChecksumMismatch(val expected: String, val actual: String) :
        PackError("sha256 mismatch: expected $expected got $actual")
    /** A pack belongs to a different work than the one requested. */
    class WrongWork(val expected: String, val actual: String) :
        PackError("pack is for ${actual}, expected ${expected}")
    /** A pack is shorter than expected. */
    class Truncated(cause: Throwable? = null) : PackError("pack truncated", cause)
    /** Disk write / storage failure. */
    class Storage(cause: Throwable) : PackError("storage error: ${cause.message}", cause)
}
