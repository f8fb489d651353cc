/*
 * A text layer that holds its config, text size and maximum width; setPosition sets these along
 * with position and angle.
 */
package ly.img.android.pesdk.backend.model.state.layer

import ly.img.android.pesdk.backend.model.config.TextStickerConfig

class TextLayerSettings(val stickerConfig: TextStickerConfig) : SpriteLayerSettings() {
    var stickerTextSize = 0.0
    var stickerWidth = 0.0

    fun setPosition(x: Float, y: Float, angle: Float, textSize: Double, maxWidth: Double) {
        place(x, y, angle)
        stickerTextSize = textSize
        stickerWidth = maxWidth
    }
}
