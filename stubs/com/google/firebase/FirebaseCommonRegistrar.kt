/* Stand-in for Firebase Common's FirebaseCommonRegistrar (not served as a jar): facts of the app read from a Context. */
package com.google.firebase

import android.content.Context
import android.content.pm.PackageManager

object FirebaseCommonRegistrar {
    /** The app's target SDK. */
    @JvmStatic
    fun a(context: Context): String = context.applicationInfo.targetSdkVersion.toString()

    /** The app's minimum SDK. */
    @JvmStatic
    fun b(context: Context): String = context.applicationInfo.minSdkVersion.toString()

    /** The device kind: tv, watch, auto, embedded, or empty when none of these. */
    @JvmStatic
    fun c(context: Context): String {
        val pm = context.packageManager
        return when {
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> "tv"
            pm.hasSystemFeature(PackageManager.FEATURE_WATCH) -> "watch"
            pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE) -> "auto"
            pm.hasSystemFeature(PackageManager.FEATURE_EMBEDDED) -> "embedded"
            else -> ""
        }
    }

    /** The package that installed the app, or empty when unknown. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun d(context: Context): String =
        context.packageManager.getInstallerPackageName(context.packageName) ?: ""
}
