/*
 * A list item that wraps one sticker asset; the factory just calls the constructor.
 */
package ly.img.android.pesdk.ui.panels.item

import ly.img.android.pesdk.backend.model.config.ImageStickerAsset

class ImageStickerItem(val asset: ImageStickerAsset) {
    companion object {
        fun createFromAsset(asset: ImageStickerAsset) = ImageStickerItem(asset)
    }
}
