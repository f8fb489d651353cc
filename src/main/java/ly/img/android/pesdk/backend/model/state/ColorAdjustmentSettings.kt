/*
 * Colour adjustment values; all are 0 by default except gamma, which is 1.
 */
package ly.img.android.pesdk.backend.model.state

class ColorAdjustmentSettings {
    var gamma = 1f
    var whites = 0f
    var blacks = 0f
    var temperature = 0f
    var clarity = 0f
    var shadow = 0f
    var contrast = 0f
    var exposure = 0f
    var highlight = 0f
    var saturation = 0f
    var brightness = 0f
    var sharpness = 0f

    /**
     * Compares exactly, so e.g. a contrast of 0.01 alone already counts as non-default.
     */
    fun hasNonDefaults() = gamma != 1f || listOf(
            whites, blacks, temperature, clarity, shadow, contrast,
            exposure, highlight, saturation, brightness, sharpness
    ).any { it != 0f }
}
