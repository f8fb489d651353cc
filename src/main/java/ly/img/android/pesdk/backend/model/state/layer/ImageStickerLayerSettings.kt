/*
 * An image sticker layer: its size relative to the image, its tint and its colour adjustments. The
 * two colour properties each set their colour and switch tintMode to match.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset

class ImageStickerLayerSettings(val stickerConfig: ImageStickerAsset) : SpriteLayerSettings() {
    enum class TintMode(val id: String) { NONE("none"), SOLID("solid"), COLORIZED("colorized") }

    var relativeWidth = 0.0
    var relativeHeight = 0.0
    var tintColor = Color.TRANSPARENT
    var inkColor = Color.TRANSPARENT
    var tintMode = TintMode.NONE
    var opacity = 1f
    var contrast = 0f
    var brightness = 0f
    var saturation = 0f

    /**
     * Reads tintColor whatever the current mode is.
     */
    var stickerSolidColor
        get() = tintColor
        set(value) {
            tintColor = value
            tintMode = TintMode.SOLID
        }

    var stickerColorizeColor
        get() = inkColor
        set(value) {
            inkColor = value
            tintMode = TintMode.COLORIZED
        }

    /** [size] is the larger side; the other follows the sticker image's aspect. */
    fun setPosition(x: Float, y: Float, angle: Float, size: Double) {
        // Reads the sticker image's bounds to get its aspect.
        place(x, y, angle)
        val image = stickerConfig.stickerSource.size
        val w = image.width.toDouble()
        val h = image.height.toDouble()
        // e.g. with size 0.4, a 200x100 image gives 0.4 by 0.2 and a 100x200 one gives 0.2 by 0.4.
        relativeWidth = if (w >= h) size else size * w / h
        relativeHeight = if (w >= h) size * h / w else size
    }
}
