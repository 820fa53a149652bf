/*
 * Holds an optional context; open so that CameraProvider can extend it.
 */
package keystore

import android.content.Context

open class CameraConfig(val context: Context?)
