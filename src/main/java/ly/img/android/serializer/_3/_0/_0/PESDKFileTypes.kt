/*
 * Small value types of the file model: a point, a size and a colour int.
 */
package ly.img.android.serializer._3._0._0

class PESDKFileVector(var x: Double = 0.0, var y: Double = 0.0) {
    constructor(x: Float, y: Float) : this(x.toDouble(), y.toDouble())
    /**
     * Takes the first two values; a shorter array throws.
     */
    constructor(xy: FloatArray) : this(xy[0], xy[1])

    /** A new [x, y] array on each call, so callers may map it in place. */
    val value get() = floatArrayOf(x.toFloat(), y.toFloat())
}

class PESDKFileDimensions(var width: Double = 0.0, var height: Double = 0.0) {
    constructor(width: Int, height: Int) : this(width.toDouble(), height.toDouble())

    /**
     * A computed getter with no field, so FileMapper never writes it.
     */
    val max get() = maxOf(width, height)
}

/** A colour int; in JSON {"rgba": [r, g, b, a]} with floats 0..1. */
class PESDKFileSuperColor(colorInt: Int = 0) {
    val rgba = Rgba(colorInt)

    class Rgba(val value: Int)
}
