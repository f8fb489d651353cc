/*
 * Holds the crop, orientation and flip state, and fits the crop rect inside the image under
 * rotation.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class TransformSettings {
    var orientationRotation = 0
    var orientationOffsetRotation = 0f
    /**
     * The total turn in degrees: the int orientation plus the float offset.
     */
    val rotation get() = orientationRotation + orientationOffsetRotation
    var isHorizontalFlipped = false
    var relativeCropRect = RelativeRectFast(0.0, 0.0, 1.0, 1.0, 1.0)
    var aspectConfig = CropAspectAsset.FREE_CROP

    /**
     * The crop rect, shrunk about its centre only as far as needed for all four corners, turned
     * by [rotation], to lie inside the image. Works where x is multiplied by the image aspect, so
     * the turn does not skew the rect.
     */
    fun getRelativeCropRectInLimits(imageRect: MultiRect): RelativeRectFast {
        val r = relativeCropRect
        val a = imageRect.calculateAspect()
        val rad = Math.toRadians(rotation.toDouble())
        val c = abs(cos(rad))
        val s = abs(sin(rad))
        val hw = r.width() * a / 2
        val hh = r.height() / 2
        val cx = r.centerX() * a
        val cy = r.centerY()
        // Half extents of the turned rect, and the room around its centre.
        val scale = min(min(cx, a - cx) / (hw * c + hh * s), min(cy, 1 - cy) / (hw * s + hh * c))
        // The rect already fits, so it comes back unchanged, with its own aspect.
        if (scale >= 1) return r
        // The x edges go back to relative units by using r's own centre and width.
        return RelativeRectFast(
                r.centerX() - r.width() * scale / 2,
                cy - hh * scale,
                r.centerX() + r.width() * scale / 2,
                cy + hh * scale,
                a)
    }
}
