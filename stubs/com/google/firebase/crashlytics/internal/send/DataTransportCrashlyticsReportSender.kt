/* Stand-in for Crashlytics' DataTransportCrashlyticsReportSender (not served as a jar): a report as the bytes it sends. */
package com.google.firebase.crashlytics.internal.send

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport
import org.json.JSONObject

object DataTransportCrashlyticsReportSender {
    /** The report as UTF-8 JSON bytes. */
    @JvmStatic
    fun a(report: CrashlyticsReport): ByteArray = JSONObject()
        .put("sdkVersion", report.sdkVersion)
        .put("gmpAppId", report.gmpAppId)
        .put("platform", report.platform)
        .toString().toByteArray()
}
