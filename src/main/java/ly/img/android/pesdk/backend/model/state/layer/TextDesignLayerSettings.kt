/*
 * A text design layer: its text, seed, colour, inversion, padding and width, relative to the
 * image.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import ly.img.android.pesdk.backend.text_design.layout.TextDesign

class TextDesignLayerSettings(val stickerConfig: TextDesign) : SpriteLayerSettings() {
    var relativeWidth = 0.0
    var isInverted = false
    var text = ""
    var seed = 0L
    var color = Color.WHITE
    var paddingRelativeToImageSmallerSide = 0.0

    /**
     * Only the width is stored; no height is kept.
     */
    fun setPosition(x: Float, y: Float, angle: Float, width: Double) {
        place(x, y, angle)
        relativeWidth = width
    }
}
