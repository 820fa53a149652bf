/* Stand-in for Firebase's component injection (Firebase Common is not served): deferred and provided values. */
package com.google.firebase.inject

interface Deferred {
    fun interface DeferredHandler<T> {
        fun handle(provider: Provider<T>)
    }
}

fun interface Provider<T> {
    fun get(): T
}
