/*
 * A sticker asset with its image source and colour option; the helper makes a temporary asset from
 * base64 image data.
 */
package ly.img.android.pesdk.backend.model.config

import ly.img.android.pesdk.utils.ImageSource
import ly.img.android.pesdk.utils.UriHelper

class ImageStickerAsset(
        id: String,
        val stickerSource: ImageSource,
        val optionMode: OPTION_MODE = OPTION_MODE.NO_OPTIONS,
        val isTemporary: Boolean = false
) : AbsAsset(id) {
    enum class OPTION_MODE { NO_OPTIONS, COLORIZED_STICKER }

    companion object {
        /**
         * The base64 is put into a data URI, which ImageSource decodes when it is read.
         */
        fun createTemporaryStickerAsset(id: String, base64: String) = ImageStickerAsset(
                id, ImageSource(UriHelper.createFromBase64String(base64)), isTemporary = true)
    }
}
