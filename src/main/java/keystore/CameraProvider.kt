/*
 * A CameraConfig whose only argument is the context.
 */
package keystore

import android.content.Context

class CameraProvider(context: Context?) : CameraConfig(context)
