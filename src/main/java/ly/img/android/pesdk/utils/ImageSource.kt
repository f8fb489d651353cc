/*
 * Reads an image from a data URI or a file path. It decodes only the bounds, and only once, to get
 * type and size. asBase64 reads all the bytes again.
 */
package ly.img.android.pesdk.utils

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Size
import java.io.FileInputStream

/** An image in a `data:` URI (base64 after the comma) or a file. */
class ImageSource(private val uri: Uri) {
    class ImageFormat(val mimeType: String)

    private fun open() = if (uri.scheme == "data") {
        /**
         * Everything after the first comma is decoded, which matches the URIs that UriHelper
         * builds.
         */
        Base64.decode(uri.toString().substringAfter(','), Base64.DEFAULT).inputStream()
    } else {
        FileInputStream(uri.path)
    }

    // Bounds only: size and mime type; data that is no image has no mime type.
    private val bounds by lazy {
        BitmapFactory.Options().also { options ->
            options.inJustDecodeBounds = true
            open().use { BitmapFactory.decodeStream(it, null, options) }
        }
    }

    val isImage get() = bounds.outMimeType != null
    /**
     * Decodes the bounds on first use, which opens the source.
     */
    val size get() = Size(bounds.outWidth, bounds.outHeight)
    val imageFormat get() = ImageFormat(bounds.outMimeType ?: "application/octet-stream")
    /**
     * Reopens the source on every call; NO_WRAP keeps the output on one line.
     */
    val asBase64: String get() = Base64.encodeToString(open().use { it.readBytes() }, Base64.NO_WRAP)
}
