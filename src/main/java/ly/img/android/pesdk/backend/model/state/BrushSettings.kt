/*
 * The brush layer's state: a painting whose chunk list is also its own lock. ArrayList calls never
 * take that lock, so callers lock and unlock around each use.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.brush.models.PaintChunk
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class BrushSettings : AbsStaticLayerReferance<BrushSettings>(BrushSettings::class) {
    val painting = Painting()

    class Painting {
        val paintChunks = PaintChunkList()
    }

    /** The painted chunks, locked while they are read or filled. */
    class PaintChunkList : ArrayList<PaintChunk>(), Lock by ReentrantLock()
}
