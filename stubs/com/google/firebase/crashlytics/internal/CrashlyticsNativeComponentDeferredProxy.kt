/* Stand-in for Crashlytics' native component proxy (Crashlytics is not served): keeps the component once provided. */
package com.google.firebase.crashlytics.internal

import com.google.firebase.inject.Provider

class CrashlyticsNativeComponentDeferredProxy {
    var component: Any? = null

    companion object {
        /** Keeps what [provider] gives in [proxy]. */
        @JvmStatic
        fun b(proxy: CrashlyticsNativeComponentDeferredProxy, provider: Provider<*>) {
            proxy.component = provider.get()
        }
    }
}
