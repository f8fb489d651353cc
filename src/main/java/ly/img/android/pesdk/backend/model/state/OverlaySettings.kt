/*
 * The overlay layer: its asset, blend mode and intensity, which default to no overlay, normal
 * blending and full intensity.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.config.BlendMode
import ly.img.android.pesdk.backend.model.config.OverlayAsset

class OverlaySettings : AbsStaticLayerReferance<OverlaySettings>(OverlaySettings::class) {
    var overlayAsset = OverlayAsset.NONE_BACKDROP
    var blendMode = BlendMode.NORMAL
    var intensity = 1f
}
