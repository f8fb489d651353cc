/*
 * Asset kinds for crop ratios, fonts, frames and overlays, each with an id and its own fields.
 */
package ly.img.android.pesdk.backend.model.config

class CropAspectAsset(
        id: String,
        val cropWidth: Int,
        val cropHeight: Int,
        val isHasFixedSize: Boolean = false
) : AbsAsset(id) {
    /**
     * e.g. 16 by 9 gives about 1.78.
     */
    val aspect = cropWidth.toFloat() / cropHeight

    companion object {
        // 0 x 0: its NaN aspect matches no ratio.
        val FREE_CROP = CropAspectAsset("imgly_crop_free", 0, 0)
    }
}

class FontAsset(id: String) : AbsAsset(id)

class FrameAsset(id: String, val isNonFrame: Boolean = false) : AbsAsset(id)

class OverlayAsset(id: String) : AbsAsset(id) {
    companion object {
        /**
         * One shared instance, the default overlay of OverlaySettings.
         */
        val NONE_BACKDROP = OverlayAsset("imgly_overlay_none")
    }
}
