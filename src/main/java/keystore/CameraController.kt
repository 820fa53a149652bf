/*
 * Adds nothing to KeyBuilder; it only passes both arguments through.
 */
package keystore

import android.content.Context
import common.KeyBuilder

class CameraController(context: Context?, config: CameraConfig?) : KeyBuilder(context, config)
