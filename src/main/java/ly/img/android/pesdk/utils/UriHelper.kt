/*
 * Wraps base64 text into a data URI with no media type.
 */
package ly.img.android.pesdk.utils

import android.net.Uri

object UriHelper {
    fun createFromBase64String(base64: String): Uri = Uri.parse("data:;base64,$base64")
}
