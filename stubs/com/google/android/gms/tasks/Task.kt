/*
 * Stand-in for Play services' Task (not served as a jar): a finished task that holds either its
 * result or the exception it failed with.
 */
package com.google.android.gms.tasks

/**
 * On a failed task, result reads null here, where Play services' getResult throws.
 */
open class Task<T>(val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null
}
