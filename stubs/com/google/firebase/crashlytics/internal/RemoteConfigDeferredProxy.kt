/* Stand-in for Crashlytics' Remote Config proxy and listener (Crashlytics is not served). */
package com.google.firebase.crashlytics.internal

import com.google.firebase.inject.Provider

interface CrashlyticsRemoteConfigListener

object RemoteConfigDeferredProxy {
    /** Registers [listener] with the listener collection that [provider] gives. */
    @JvmStatic
    fun a(listener: CrashlyticsRemoteConfigListener, provider: Provider<*>) {
        @Suppress("UNCHECKED_CAST")
        (provider.get() as MutableCollection<CrashlyticsRemoteConfigListener>).add(listener)
    }
}
