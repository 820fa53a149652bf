/* Stand-in for Crashlytics' CrashlyticsReport (not served as a jar): a crash report's identifying fields. */
package com.google.firebase.crashlytics.internal.model

class CrashlyticsReport(val sdkVersion: String, val gmpAppId: String, val platform: Int)
