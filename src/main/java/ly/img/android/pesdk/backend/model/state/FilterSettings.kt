/*
 * The chosen filter, none by default, and its intensity, 1 by default.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.filter.FilterAsset

class FilterSettings {
    var filter = FilterAsset("imgly_filter_none")
    var intensity = 1f
}
