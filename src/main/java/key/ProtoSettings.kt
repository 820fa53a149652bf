/*
 * Supplies one secret key access token, fetched once when the object first loads.
 */
package key

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.SecretKeyAccess

/** The secret key access token the parsers copy key bytes with. */
object ProtoSettings {
    val instance: SecretKeyAccess = InsecureSecretKeyAccess.get()
}
