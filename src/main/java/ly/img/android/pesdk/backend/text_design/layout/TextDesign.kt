/*
 * A text design asset, found by its id.
 */
package ly.img.android.pesdk.backend.text_design.layout

import ly.img.android.pesdk.backend.model.config.AbsAsset

class TextDesign(id: String) : AbsAsset(id)
