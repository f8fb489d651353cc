/*
 * Loads one saved editor document into a SettingsList with every feature on, prints the state it
 * produced, then writes that state back out as JSON. Assets are registered on AssetConfig first
 * because the reader looks up identifiers such as filter_sepia among them. The order is: register,
 * read, query, write. The document comes from the example.document system property when it is set,
 * otherwise from the example.json classpath resource.
 */
package ly.img.android.serializer._3

import java.io.File
import ly.img.android.Feature
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.utils.ImageSource
import ly.img.android.pesdk.utils.UriHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's part, run under Robolectric: `mvn -q test -Dtest=Example`. Reads the shipped document
 * (or the one `-Dexample.document` names) with its input image, prints the state read, then the
 * document written from that state.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    /**
     * The test prints instead of asserting, so it passes as long as reading and writing throw
     * nothing.
     */
    @Test
    fun run() {
        val settingsList = SettingsList(*Feature.values())
        // These identifiers must match the ones the document uses; an entry naming an identifier
        // that is not registered here cannot be matched.
        settingsList[AssetConfig::class].apply {
            addAsset(FilterAsset("filter_sepia"))
            addAsset(FontAsset("font_sans"))
            addAsset(FrameAsset("frame_wood"))
            addAsset(OverlayAsset("overlay_paper"))
            addAsset(CropAspectAsset("crop_1_1", 1, 1))
            addAsset(TextDesign("text_design_block"))
            // The sticker image comes from the STAR_PNG text, so no file on disk is needed.
            addAsset(ImageStickerAsset("sticker_star", ImageSource(UriHelper.createFromBase64String(STAR_PNG))))
        }
        // The !! makes a missing resource fail right here, instead of at the read.
        val document = System.getProperty("example.document")?.let(::File)
                ?: File(javaClass.getResource("/example.json")!!.toURI())
        // readInputImage = true keeps the embedded image, so the source size comes from that
        // image.
        IMGLYFileReader(settingsList).readJson(document, readInputImage = true)

        // sourceSize is only filled in once the read has set up LoadState.
        val size = settingsList[LoadState::class].sourceSize
        println("image: ${size.width} x ${size.height}")
        settingsList[TransformSettings::class].run {
            val r = relativeCropRect
            println("crop: ${r.left()}, ${r.top()} .. ${r.right()}, ${r.bottom()} aspect ${aspectConfig.id}; " +
                    "rotation $orientationRotation + $orientationOffsetRotation, flipped $isHorizontalFlipped")
        }
        settingsList[FilterSettings::class].run { println("filter: ${filter.id} at $intensity") }
        settingsList[ColorAdjustmentSettings::class].run {
            println("adjustments: gamma $gamma, brightness $brightness, contrast $contrast, shadow $shadow")
        }
        settingsList[FocusSettings::class].run {
            println("focus: $focusMode at $focusX, $focusY, angle $focusAngle, radii $focusInnerRadius..$focusOuterRadius, intensity $intensity")
        }
        // Frame, overlay and brush settings are also entries in the layer list, so the when
        // handles them alongside the sticker layers. Any other type is printed by its class name.
        settingsList[LayerListSettings::class].layerSettingsList.forEach {
            println("layer: " + when (it) {
                is TextLayerSettings -> "text '${it.stickerConfig.text}' font ${it.stickerConfig.font.id} at ${it.stickerX}, ${it.stickerY} size ${it.stickerTextSize}"
                is TextDesignLayerSettings -> "text design ${it.stickerConfig.id} '${it.text}' at ${it.stickerX}, ${it.stickerY} inverted ${it.isInverted}"
                is ImageStickerLayerSettings -> "sticker ${it.stickerConfig.id} at ${it.stickerX}, ${it.stickerY} size ${it.relativeWidth} x ${it.relativeHeight} tint ${it.tintMode.id}"
                is FrameSettings -> "frame ${it.frameConfig.id} scale ${it.frameScale}"
                is OverlaySettings -> "overlay ${it.overlayAsset.id} ${it.blendMode.id} at ${it.intensity}"
                is BrushSettings -> "brush with ${it.painting.paintChunks.size} stroke(s)"
                else -> it.javaClass.simpleName
            })
        }
        // Both trim times are in nanoseconds.
        settingsList[TrimSettings::class].run { println("trim: $startTimeInNanoseconds .. $endTimeInNanoseconds ns") }

        // This is written from the state just read, so anything the reader dropped is missing
        // here.
        println(IMGLYFileWriter(settingsList).writeJsonAsString())
    }

    /**
     * Base64 text that UriHelper.createFromBase64String turns into the sticker's source.
     */
    companion object {
        const val STAR_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR42mPQsDkBRAAG+wJZ3o/A1AAAAABJRU5ErkJggg=="
    }
}
