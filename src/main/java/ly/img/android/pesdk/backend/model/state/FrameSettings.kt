/*
 * The frame layer: a non-frame asset by default, at scale and opacity 1.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.config.FrameAsset

class FrameSettings : AbsStaticLayerReferance<FrameSettings>(FrameSettings::class) {
    var frameConfig = FrameAsset("imgly_frame_none", isNonFrame = true)
    var frameScale = 1f
    var frameOpacity = 1f
}
