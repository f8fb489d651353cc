/*
 * Wraps an x, y array; mapping changes that array in place, while createArray returns a copy.
 */
package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.model.chunk.Transformation

/** x, y pairs. */
class FloatPointList(private val points: FloatArray) {
    fun mapPoints(transformation: Transformation) = apply { transformation.mapPoints(points) }

    fun createArray() = points.copyOf()
}
