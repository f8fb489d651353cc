/*
 * A filter asset, found by its id like every other asset.
 */
package ly.img.android.pesdk.backend.filter

import ly.img.android.pesdk.backend.model.config.AbsAsset

class FilterAsset(id: String) : AbsAsset(id)
