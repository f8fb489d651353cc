/*
 * One asset per blend mode; each asset's id is the mode's lower-case name, e.g. color_burn.
 */
package ly.img.android.pesdk.backend.model.config

enum class BlendMode {
    NORMAL, DARKEN, SCREEN, OVERLAY, LIGHTEN, MULTIPLY, COLOR_BURN, SOFT_LIGHT, HARD_LIGHT;

    val id = name.lowercase()
}

class BlendModeAsset(val blendMode: BlendMode) : AbsAsset(blendMode.id)
