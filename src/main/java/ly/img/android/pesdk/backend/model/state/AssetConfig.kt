/*
 * Keeps assets in one list per runtime class, and each list is made on first use. Adding an asset
 * replaces one of the same class and id. Look-ups go through that class's list.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.config.AbsAsset
import ly.img.android.pesdk.backend.model.config.BlendMode
import ly.img.android.pesdk.backend.model.config.BlendModeAsset
import ly.img.android.pesdk.backend.model.config.SemVersion
import kotlin.reflect.KClass

/**
 * The assets the app offers, by class. It starts with one [BlendModeAsset] per [BlendMode].
 */
class AssetConfig {
    /**
     * Keyed by the asset's own class, so a subclass instance sits apart from its base.
     */
    private val maps = HashMap<KClass<*>, AssetMap<AbsAsset>>()

    init {
        BlendMode.entries.forEach { addAsset(BlendModeAsset(it)) }
    }

    /** An asset with the id of one already held replaces it. */
    fun addAsset(asset: AbsAsset) {
        map(asset::class).run {
            removeAll { it.id == asset.id }
            add(asset)
        }
    }

    /**
     * Also creates an empty list the first time a class is asked for.
     */
    private fun map(type: KClass<*>) = maps.getOrPut(type) { AssetMap() }

    @Suppress("UNCHECKED_CAST")
    fun <T : AbsAsset> getAssetMap(type: KClass<T>) = map(type) as AssetMap<T>

    /**
     * Null when no asset of that class has the id.
     */
    fun <T : AbsAsset> getAssetById(type: KClass<T>, id: String) = getAssetMap(type).firstOrNull { it.id == id }

    class AssetMap<T : AbsAsset> : ArrayList<T>() {
        // No identifier changed between file versions, so the version does not alter the look-up.
        operator fun get(id: String?, version: SemVersion) = firstOrNull { it.id == id }
    }
}
