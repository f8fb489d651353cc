/*
 * The layers of the file model: text, text design, sticker, frame, overlay and brush sprites. Each
 * holds nullable options that are left out while null. FileMapper picks the sprite class from its
 * type tag and converts numbers, colours and enums to each field's type.
 */
package ly.img.android.serializer._3._0._0

import android.graphics.Paint

/** A layer; its JSON is {"type": tag, "options": {..}}. */
abstract class PESDKFileSprite

class PESDKFileTextSprite : PESDKFileSprite() {
    var options: PESDKFileTextSpriteOptions? = null
}

class PESDKFileTextSpriteOptions {
    var text = ""
    var color = PESDKFileSuperColor()
    var backgroundColor = PESDKFileSuperColor()
    var fontIdentifier = ""
    var rotation = 0.0
    var fontSize = 0.0
    var maxWidth = 0.0
    var position = PESDKFileVector()
    var flipHorizontally = false
    var flipVertically = false
    /**
     * Written as left, center or right.
     */
    var alignment = Alignment.CENTER

    enum class Alignment(val value: Paint.Align) {
        LEFT(Paint.Align.LEFT), CENTER(Paint.Align.CENTER), RIGHT(Paint.Align.RIGHT);

        companion object {
            /**
             * Every Paint.Align value has an entry, so first always finds one.
             */
            fun fromValue(value: Paint.Align) = entries.first { it.value == value }
        }
    }
}

class PESDKFileTextDesignSprite : PESDKFileSprite() {
    var options: PESDKFileTextDesignSpriteOptions? = null
}

class PESDKFileTextDesignSpriteOptions {
    var text = ""
    var seed = 0L
    var color = PESDKFileSuperColor()
    var padding: Double? = null
    var position = PESDKFileVector()
    var rotation = 0.0
    var inverted = false
    var width = 0.0
    var identifier = ""
    var flipHorizontally = false
    var flipVertically = false
}

class PESDKFileStickerSprite : PESDKFileSprite() {
    var options: PESDKFileStickerSpriteOptions? = null
}

class PESDKFileStickerSpriteOptions {
    var identifier = ""
    var position = PESDKFileVector()
    var dimensions = PESDKFileDimensions()
    var rotation = 0.0
    var flipHorizontally = false
    var flipVertically = false
    /**
     * Nullable, so it stays out of the file until it is set.
     */
    var alpha: Float? = null
    var tintColor: PESDKFileSuperColor? = null
    /**
     * Kept as a plain string rather than an enum.
     */
    var tintMode: String? = null
    var adjustments: PESDKFileAdjustments? = null
}

class PESDKFileAdjustments {
    var brightness = 0f
    var contrast = 0f
    var saturation = 0f
}

class PESDKFileFrameSprite : PESDKFileSprite() {
    var options: PESDKFileFrameSpriteOptions? = null
}

class PESDKFileFrameSpriteOptions {
    var identifier = ""
    /**
     * Left out while null; a missing key keeps the null.
     */
    var size: Float? = null
    var alpha: Float? = null
}

class PESDKFileOverlaySprite : PESDKFileSprite() {
    var options: PESDKFileOverlaySpriteOptions? = null
}

class PESDKFileOverlaySpriteOptions {
    var identifier = ""
    var intensity = 1f
    var blendMode = BlendMode.NORMAL

    /**
     * Same constants, in the same order, as the config BlendMode, so the lower-case names match
     * the blend mode asset ids.
     */
    enum class BlendMode {
        NORMAL, DARKEN, SCREEN, OVERLAY, LIGHTEN, MULTIPLY, COLOR_BURN, SOFT_LIGHT, HARD_LIGHT;

        /** The JSON name, also the id of the blend mode asset. */
        override fun toString() = name.lowercase()

        companion object {
            // Null for an unknown id; e.g. "hard_light" finds HARD_LIGHT, but "hardlight" finds
            // nothing.
            fun forValue(id: String) = entries.find { "$it" == id }
        }
    }
}

class PESDKFileBrushSprite : PESDKFileSprite() {
    var options: PESDKFileBrushOptions? = null
}

class PESDKFileBrushOptions {
    var paths = arrayOf<PESDKFilePath>()
}

class PESDKFilePath {
    /**
     * One stroke's points, in the same vector form as sprite positions.
     */
    var points = arrayOf<PESDKFileVector>()
    var brush = PESDKFileBrushFace()
}

class PESDKFileBrushFace {
    var size = 0.0
    var hardness = 0.0
    /**
     * A colour int, written as rgba floats.
     */
    var color = PESDKFileSuperColor()
}
