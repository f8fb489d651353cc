/*
 * Position, rotation and flip shared by the sticker, text and text design layers; subclasses set
 * position and rotation through place.
 */
package ly.img.android.pesdk.backend.model.state.layer

import ly.img.android.pesdk.backend.model.state.AbsLayerSettings

/** A layer placed on the image: position relative to the image, rotation in degrees. */
abstract class SpriteLayerSettings : AbsLayerSettings() {
    var stickerX = 0.5
    var stickerY = 0.5
    var stickerRotation = 0f
    var isHorizontalFlipped = false

    protected fun place(x: Float, y: Float, angle: Float) {
        stickerX = x.toDouble()
        stickerY = y.toDouble()
        stickerRotation = angle
    }

    fun flipHorizontal() {
        isHorizontalFlipped = !isHorizontalFlipped
    }

    // A vertical flip is a horizontal flip turned by 180 degrees.
    fun flipVertical() {
        flipHorizontal()
        // e.g. 30 becomes 210 and 270 becomes 90. Two vertical flips restore the layer. % keeps a
        // negative sign.
        stickerRotation = (stickerRotation + 180) % 360
    }
}
