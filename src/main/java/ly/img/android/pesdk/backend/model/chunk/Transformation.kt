/*
 * A projective matrix that maps x, y pairs in place. It is set either as a rotation about a point
 * or as the fit from up to four source points onto as many targets. Instances come from a shared
 * pool through obtain and go back through recycle, which keeps at most eight. obtain resets a
 * reused matrix, so a caller always starts from the identity.
 */
package ly.img.android.pesdk.backend.model.chunk

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** A 3x3 matrix, row by row, acting on points as Android's Matrix does. */
class Transformation private constructor(private val pooled: Boolean) {
    /**
     * m[0..2] is the x row, m[3..5] the y row and m[6..8] the projective row.
     */
    private val m = DoubleArray(9)

    init {
        reset()
    }

    fun reset() {
        doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0).copyInto(m)
    }

    /** Turns by [degrees] about (px, py); positive turns the x axis toward the y axis. */
    fun setRotate(degrees: Float, px: Float, py: Float) {
        val r = Math.toRadians(degrees.toDouble())
        val c = cos(r)
        val s = sin(r)
        // e.g. 90 degrees about (1, 0) maps (2, 0) to (1, 1).
        doubleArrayOf(c, -s, px - c * px + s * py, s, c, py - s * px - c * py, 0.0, 0.0, 1.0).copyInto(m)
    }

    fun mapPoints(points: FloatArray) {
        // Each pair is divided by its projective weight; a trailing odd value is left as it is.
        for (i in 0 until points.size - 1 step 2) {
            val x = points[i]
            val y = points[i + 1]
            val w = m[6] * x + m[7] * y + m[8]
            points[i] = ((m[0] * x + m[1] * y + m[2]) / w).toFloat()
            points[i + 1] = ((m[3] * x + m[4] * y + m[5]) / w).toFloat()
        }
    }

    /**
     * Maps the src points onto the dst points: 4 points give a perspective fit, fewer are made up
     * to 4 so that 1 point translates, 2 also rotate and scale and 3 give an affine fit. False when
     * the points admit no fit.
     */
    fun setPolyToPoly(src: FloatArray, srcIndex: Int, dst: FloatArray, dstIndex: Int, pointCount: Int): Boolean {
        // Both sides make up their missing points the same way. e.g. one point (2, 3) onto (5, 7)
        // becomes (2, 3), (3, 3), (2, 4), (3, 4) onto (5, 7), (6, 7), (5, 8), (6, 8), which is a
        // shift by (3, 4).
        val s = fourPoints(src, srcIndex, pointCount)
        val d = fourPoints(dst, dstIndex, pointCount)
        // Rows of x' (gx + hy + 1) = ax + by + c and y' (gx + hy + 1) = dx + ey + f.
        val a = Array(8) { r ->
            val x = s[r / 2 * 2]
            val y = s[r / 2 * 2 + 1]
            val t = d[r]
            if (r % 2 == 0) doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -x * t, -y * t, t)
            else doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -x * t, -y * t, t)
        }
        // Gauss-Jordan elimination with partial pivoting.
        for (c in 0 until 8) {
            val p = (c until 8).maxBy { abs(a[it][c]) }
            // A pivot near zero means the points allow no fit, e.g. three source points on one
            // line; m keeps its old values then.
            if (abs(a[p][c]) < 1e-12) return false
            a[p] = a[c].also { a[c] = a[p] }
            for (r in 0 until 8) {
                if (r == c) continue
                val f = a[r][c] / a[c][c]
                for (k in c until 9) a[r][k] -= f * a[c][k]
            }
        }
        // Every other column is now zero, so each unknown is its row's right side over its pivot.
        for (i in 0 until 8) m[i] = a[i][8] / a[i][i]
        // The last entry is fixed at 1, the scale the equations assume.
        m[8] = 1.0
        return true
    }

    private fun fourPoints(p: FloatArray, index: Int, count: Int) = DoubleArray(8).also { q ->
        for (k in 0 until count * 2) q[k] = p[index + k].toDouble()
        if (count < 2) { q[2] = q[0] + 1; q[3] = q[1] }
        // The second point turned by 90 degrees about the first, then the parallelogram's corner.
        if (count < 3) { q[4] = q[0] - (q[3] - q[1]); q[5] = q[1] + (q[2] - q[0]) }
        if (count < 4) { q[6] = q[2] + q[4] - q[0]; q[7] = q[3] + q[5] - q[1] }
    }

    /** Hands a matrix from [obtain] back to the pool; a permanent one is left alone. */
    fun recycle() {
        if (pooled) synchronized(pool) { if (pool.size < 8) pool.add(this) }
    }

    companion object {
        private val pool = ArrayDeque<Transformation>()

        /** A matrix of its own, never pooled. */
        fun permanent() = Transformation(false)

        fun obtain() = synchronized(pool) { pool.removeLastOrNull() }?.apply { reset() } ?: Transformation(true)
    }
}
