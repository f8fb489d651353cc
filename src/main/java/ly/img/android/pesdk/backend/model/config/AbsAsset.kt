package ly.img.android.pesdk.backend.model.config

/**
 * The base of every asset that AssetConfig holds: an asset is found by its [id].
 */
abstract class AbsAsset(val id: String)
