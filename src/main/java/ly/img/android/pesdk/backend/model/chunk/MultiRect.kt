/*
 * Edges are floats, while obtain takes int edges and reuses a pooled instance when one is free.
 * recycle returns an instance to a shared pool capped at eight, and the pool is locked for every
 * take and return.
 */
package ly.img.android.pesdk.backend.model.chunk

import kotlin.math.roundToInt

/** A rect in pixels, taken from a small pool by [obtain] and handed back by [recycle]. */
class MultiRect private constructor() {
    var left = 0f
    var top = 0f
    var right = 0f
    var bottom = 0f

    fun width() = right - left
    fun height() = bottom - top
    /**
     * Width over height; a zero height gives an infinite or NaN aspect.
     */
    fun calculateAspect() = width().toDouble() / height()

    /**
     * Rounds each edge to the nearest int, e.g. 1.5 becomes 2, and puts the result into a second
     * pooled rect.
     */
    fun obtainRounded() = obtain(left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())

    fun recycle() {
        synchronized(pool) { if (pool.size < 8) pool.add(this) }
    }

    companion object {
        private val pool = ArrayDeque<MultiRect>()

        fun obtain(left: Int, top: Int, right: Int, bottom: Int) =
                (synchronized(pool) { pool.removeLastOrNull() } ?: MultiRect()).also {
                    it.left = left.toFloat()
                    it.top = top.toFloat()
                    it.right = right.toFloat()
                    it.bottom = bottom.toFloat()
                }
    }
}
