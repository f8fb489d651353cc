/*
 * Keeps layers in order. Adding takes the write lock, so it waits while any reader holds the read
 * lock.
 */
package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write

/** The layers in order. Readers hold the read lock while they go through them. */
class LayerListSettings {
    private val lock = ReentrantReadWriteLock()
    val layerSettingsList = ArrayList<AbsLayerSettings>()

    fun addLayer(layer: AbsLayerSettings) {
        lock.write { layerSettingsList.add(layer) }
    }

    /**
     * Pair each call with releaseLayerReadLock on the same thread.
     */
    fun acquireLayerReadLock() = lock.readLock().lock()

    fun releaseLayerReadLock() = lock.readLock().unlock()
}
