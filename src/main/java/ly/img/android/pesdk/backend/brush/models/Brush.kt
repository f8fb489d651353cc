/*
 * A brush's radius, hardness and colour int, and a stroke that pairs one brush with its points.
 */
package ly.img.android.pesdk.backend.brush.models

import ly.img.android.pesdk.utils.FloatPointList

class Brush(val radius: Double, val hardness: Double, val color: Int)

/** One stroke: [points] are x, y pairs relative to the image. */
class PaintChunk(val brush: Brush, points: FloatArray) {
    val points = FloatPointList(points)
}
