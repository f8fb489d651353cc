/*
 * A crop rect in image-relative units; the fields are read through methods, which also give the
 * rect's size and centre.
 */
package ly.img.android.pesdk.backend.model.chunk

/** A rect relative to the image (0..1 on both axes); [aspect] is the image's width / height. */
class RelativeRectFast(
        private val left: Double,
        private val top: Double,
        private val right: Double,
        private val bottom: Double,
        val aspect: Double
) {
    fun left() = left
    fun top() = top
    fun right() = right
    fun bottom() = bottom
    fun width() = right - left
    fun height() = bottom - top
    /**
     * e.g. left 0.2 and right 0.6 give a centre of 0.4.
     */
    fun centerX() = (left + right) / 2
    fun centerY() = (top + bottom) / 2
}
