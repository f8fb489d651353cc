/*
 * The focus mode, intensity and placement; the centre defaults to the middle of the image.
 */
package ly.img.android.pesdk.backend.model.state

class FocusSettings {
    enum class MODE { NONE, RADIAL, LINEAR, MIRRORED, GAUSSIAN }

    var focusMode = MODE.NONE
    var intensity = 0f
    var focusX = 0.5
    var focusY = 0.5
    var focusAngle = 0f
    var focusInnerRadius = 0.0
    var focusOuterRadius = 0.0

    /**
     * Sets only the placement; mode and intensity keep their values.
     */
    fun setFocusPosition(x: Double, y: Double, angle: Float, innerRadius: Double, outerRadius: Double) {
        focusX = x
        focusY = y
        focusAngle = angle
        focusInnerRadius = innerRadius
        focusOuterRadius = outerRadius
    }
}
