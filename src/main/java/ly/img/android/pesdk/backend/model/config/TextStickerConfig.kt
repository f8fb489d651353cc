/*
 * Text sticker settings; a missing font falls back to a new font asset with the default id.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Paint

class TextStickerConfig(
        val text: String,
        alignment: Paint.Align,
        fontAsset: FontAsset?,
        textColor: Int,
        val backgroundColor: Int
) {
    val align = alignment
    val font = fontAsset ?: FontAsset("imgly_font_default")
    val color = textColor
}
