/*
 * Result of enqueue: accepted, or refused with a reason for the user.
 */
package com.fenvazo.canon.data

sealed interface EnqueueResult {
    data object Ok : EnqueueResult
    data class Refused(val reason: String) : EnqueueResult
}
