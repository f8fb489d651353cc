/*
 * Round-trip tests for IMGLYFileWriter and IMGLYFileReader. Each test builds a SettingsList with
 * app(), sets some state, exports it with export() and checks the JSON, then reads it back into a
 * fresh list with reread() and checks the state. Documents written by hand with ops() test the
 * reader on its own, with worked numbers for crop, rotation, colour and size mappings. Using a
 * fresh list for every read keeps earlier state from leaking into later checks. The last test
 * checks Transformation's matrix maths against values worked out by hand.
 */
package ly.img.android.serializer._3

import android.graphics.Color
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.StringWriter
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import ly.img.android.Feature
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.BlendMode
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.utils.ImageSource
import ly.img.android.pesdk.utils.UriHelper
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Robolectric provides the Android classes (Uri, Color, Paint, MediaMetadataRetriever) on a plain
 * JVM.
 */
@RunWith(RobolectricTestRunner::class)
class SerializerTest {

    /**
     * Shared tolerance for the double comparisons.
     */
    private val e = 1e-4

    /**
     * Encodes a real w x h PNG as base64, so tests can set a source image size without any file.
     */
    private fun png(w: Int, h: Int): String = ByteArrayOutputStream().let {
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it)
        Base64.getEncoder().encodeToString(it.toByteArray())
    }

    /**
     * lazy keeps a single instance for the whole test object, which is what the assertSame checks
     * on reread stickers rely on.
     */
    private val star by lazy { ImageStickerAsset("star", ImageSource(UriHelper.createFromBase64String(png(2, 1)))) }

    /** What the app does: a SettingsList with its features, its source image and its assets. */
    private fun app(w: Int = 400, h: Int = 200, features: Array<Feature> = Feature.values(), source: Uri? =
            UriHelper.createFromBase64String(png(w, h))) = SettingsList(*features).also {
        // The PNG's size becomes the source size, 400 x 200 by default. The crop and size mappings
        // in the tests are worked out against that size.
        it[LoadSettings::class].source = source
        it[AssetConfig::class].run {
            addAsset(FilterAsset("sepia"))
            addAsset(FontAsset("sans"))
            addAsset(FrameAsset("wood"))
            addAsset(OverlayAsset("paper"))
            // The fixed-size 1:1 aspect is registered before crop_1_1, so the tests can show the
            // reader skips it when matching a ratio.
            addAsset(CropAspectAsset("fixed_1_1", 1, 1, isHasFixedSize = true))
            addAsset(CropAspectAsset("crop_1_1", 1, 1))
            addAsset(CropAspectAsset("crop_16_9", 16, 9))
            addAsset(TextDesign("block"))
            addAsset(star)
        }
    }

    private fun export(list: SettingsList) = JSONObject(IMGLYFileWriter(list).writeJsonAsString())

    /**
     * Serialises list to a string and reads it into into, a fresh app() by default, so nothing can
     * carry over except through the JSON.
     */
    private fun reread(list: SettingsList, into: SettingsList = app()) =
            into.also { IMGLYFileReader(it).readJson(IMGLYFileWriter(list).writeJsonAsString()) }

    private fun read(document: String, into: SettingsList = app()) = into.also { IMGLYFileReader(it).readJson(document) }

    /**
     * Returns the options of the first operation of that type, or null when there is none; the
     * assertNull checks depend on that null.
     */
    private fun options(doc: JSONObject, type: String): JSONObject? {
        val ops = doc.getJSONArray("operations")
        return (0 until ops.length()).map { ops.getJSONObject(it) }.find { it.getString("type") == type }?.getJSONObject("options")
    }

    /**
     * The !! fails the test if the document has no sprite operation.
     */
    private fun sprites(doc: JSONObject) = options(doc, "sprite")!!.getJSONArray("sprites").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
    }

    private fun layers(list: SettingsList) = list[LayerListSettings::class].layerSettingsList

    /**
     * Compares left, top, right and bottom, in that order, within e.
     */
    private fun assertRect(expected: DoubleArray, r: RelativeRectFast) =
            assertArrayEquals(expected, doubleArrayOf(r.left(), r.top(), r.right(), r.bottom()), e)

    /**
     * Builds a minimal document: a 400 x 200 image with no data, so the reader uses the app's own
     * source size.
     */
    private fun ops(vararg operations: String) = """{"version":"3.8.0","image":{"width":400,"height":200},
        "operations":[${operations.joinToString(",")}]}"""

    @Test
    fun exportGivesOneDocumentFiveWays() {
        val list = app().apply { this[FilterSettings::class].filter = FilterAsset("sepia") }
        val writer = IMGLYFileWriter(list)
        val file = File.createTempFile("state", ".json").apply { deleteOnExit() }
        writer.writeJson(file)
        // createdAt is the write time, so it is removed before comparing; every other byte must
        // match.
        val docs = listOf(
                writer.writeJsonAsString(),
                String(writer.writeJsonAsBytes()),
                ByteArrayOutputStream().also { writer.writeJson(it) }.toString(),
                StringWriter().also { writer.writeJson(it) }.toString(),
                file.readText()
        ).map { it.replace(Regex("\"createdAt\":\"[^\"]*\""), "") }
        assertEquals(1, docs.toSet().size)

        val doc = export(list)
        assertEquals("3.8.0", doc.getString("version"))
        assertEquals("android", doc.getJSONObject("meta").getString("platform"))
        assertEquals("8.1.2", doc.getJSONObject("meta").getString("version"))
        assertEquals("image/png", doc.getJSONObject("image").getString("type"))
        assertEquals(400, doc.getJSONObject("image").getInt("width"))
        assertEquals(200, doc.getJSONObject("image").getInt("height"))
        val ops = doc.getJSONArray("operations")
        // Trim, adjustments and focus are left out when unset, so only these four appear, in this
        // order. sprite appears even though there are no layers.
        assertEquals(listOf("transform", "orientation", "filter", "sprite"), (0 until ops.length()).map { ops.getJSONObject(it).getString("type") })
    }

    @Test
    fun importReadsFiveInputs() {
        // A document from another platform, read with the same reader.
        val document = """{"version":"3.4.0","meta":{"platform":"ios","version":"3.4.0","createdAt":"2019-01-01T00:00:00Z"},
            "image":{"type":"image/jpeg","width":400,"height":200},
            "operations":[{"type":"filter","options":{"identifier":"sepia","intensity":0.5}},
                {"type":"orientation","options":{"rotation":180}}]}"""
        val file = File.createTempFile("state", ".json").apply { deleteOnExit(); writeText(document) }
        val inputs = listOf<(IMGLYFileReader) -> Unit>(
                { it.readJson(document) },
                { it.readJson(document.toByteArray()) },
                { it.readJson(document.byteInputStream()) },
                { it.readJson(document.reader()) },
                { it.readJson(file) })
        for (input in inputs) {
            // A new list for each input keeps a previous read from passing the checks.
            val list = app().also { input(IMGLYFileReader(it)) }
            assertEquals("sepia", list[FilterSettings::class].filter.id)
            assertEquals(0.5f, list[FilterSettings::class].intensity)
            assertEquals(180, list[TransformSettings::class].orientationRotation)
        }
    }

    @Test
    fun cropStraightenAndFlip() {
        val list = app()
        list[TransformSettings::class].apply {
            // On 400 x 200 this crop is 200 x 200 pixels: x from 0.25 to 0.75, full height.
            relativeCropRect = RelativeRectFast(0.25, 0.0, 0.75, 1.0, 2.0)
            orientationOffsetRotation = -30f
            isHorizontalFlipped = true
        }
        // A square turned by 30 degrees is shrunk to fit the image's height: by 1 / (cos 30 + sin 30).
        val h = 0.5 / (Math.cos(Math.PI / 6) + 0.5)
        val limited = doubleArrayOf(0.5 - h / 2, 0.5 - h, 0.5 + h / 2, 0.5 + h)

        val doc = export(list)
        val transform = options(doc, "transform")!!
        // A -30 degree offset is written as 330 degrees, in radians.
        assertEquals(Math.toRadians(330.0), transform.getDouble("rotation"), e)
        assertEquals(limited[0], transform.getJSONObject("start").getDouble("x"), e)
        assertEquals(limited[3], transform.getJSONObject("end").getDouble("y"), e)
        assertTrue(options(doc, "orientation")!!.getBoolean("flipHorizontally"))

        val back = reread(list)[TransformSettings::class]
        assertEquals(-30f, back.orientationOffsetRotation, 1e-3f)
        assertEquals(0, back.orientationRotation)
        assertTrue(back.isHorizontalFlipped)
        assertRect(limited, back.relativeCropRect)
        // The reread crop is square again, so the matching non-fixed 1:1 aspect is chosen.
        assertEquals("crop_1_1", back.aspectConfig.id)
    }

    @Test
    fun filterWithIntensity() {
        val list = app()
        list[FilterSettings::class].apply { filter = FilterAsset("sepia"); intensity = 0.7f }
        val doc = options(export(list), "filter")!!
        assertEquals("sepia", doc.getString("identifier"))
        assertEquals(0.7, doc.getDouble("intensity"), e)
        reread(list)[FilterSettings::class].run {
            assertEquals("sepia", filter.id)
            assertEquals(0.7f, intensity)
        }
    }

    @Test
    fun colourAdjustments() {
        val list = app()
        list[ColorAdjustmentSettings::class].apply {
            gamma = 1.5f; contrast = 0.6f; shadow = 0.4f; brightness = 0.1f; temperature = -0.2f; sharpness = 0.3f
        }
        // Worked mappings: gamma 1.5 is written as 0.5 (gamma minus 1), and contrast 0.6 and
        // shadow 0.4 are halved to 0.3 and 0.2. Brightness 0.1 is written unchanged.
        val doc = options(export(list), "adjustments")!!
        assertEquals(0.5, doc.getDouble("gamma"), e)
        assertEquals(0.3, doc.getDouble("contrast"), e)
        assertEquals(0.2, doc.getDouble("shadows"), e)
        assertEquals(0.1, doc.getDouble("brightness"), e)
        reread(list)[ColorAdjustmentSettings::class].run {
            // Temperature and sharpness come back unchanged, and exposure, which was never set,
            // stays at 0.
            assertArrayEquals(floatArrayOf(1.5f, 0.6f, 0.4f, 0.1f, -0.2f, 0.3f, 0f),
                    floatArrayOf(gamma, contrast, shadow, brightness, temperature, sharpness, exposure), 1e-4f)
        }
    }

    @Test
    fun focusKinds() {
        fun focus(mode: FocusSettings.MODE): Pair<JSONObject, FocusSettings> {
            val list = app()
            list[FocusSettings::class].apply {
                focusMode = mode
                intensity = 0.5f
                // The arguments are x, y, angle, inner radius and outer radius, in the order
                // assertFocus reads them back.
                setFocusPosition(0.4, 0.6, 30f, 0.1, 0.3)
            }
            return options(export(list), "focus")!! to reread(list)[FocusSettings::class]
        }
        fun assertFocus(expected: DoubleArray, f: FocusSettings) = assertArrayEquals(expected,
                doubleArrayOf(f.focusX, f.focusY, f.focusAngle.toDouble(), f.focusInnerRadius, f.focusOuterRadius, f.intensity.toDouble()), e)

        focus(FocusSettings.MODE.RADIAL).let { (doc, back) ->
            assertEquals("radial", doc.getString("type"))
            // For radial focus the file holds blurRadius 0.025 and gradientRadius 0.2, yet the
            // reread list still has radii 0.1 and 0.3.
            assertEquals(0.025, doc.getJSONObject("options").getDouble("blurRadius"), e)
            assertEquals(0.2, doc.getJSONObject("options").getDouble("gradientRadius"), e)
            assertEquals(FocusSettings.MODE.RADIAL, back.focusMode)
            assertFocus(doubleArrayOf(0.4, 0.6, 30.0, 0.1, 0.3, 0.5), back)
        }
        focus(FocusSettings.MODE.MIRRORED).let { (doc, back) ->
            assertEquals("mirrored", doc.getString("type"))
            assertEquals(FocusSettings.MODE.MIRRORED, back.focusMode)
            assertFocus(doubleArrayOf(0.4, 0.6, 30.0, 0.1, 0.3, 0.5), back)
        }
        // The file keeps one radius for a linear focus: it reads back as the outer one, and half
        // of it as the inner one.
        focus(FocusSettings.MODE.LINEAR).let { (doc, back) ->
            assertEquals("linear", doc.getString("type"))
            assertEquals(FocusSettings.MODE.LINEAR, back.focusMode)
            assertFocus(doubleArrayOf(0.4, 0.6, 30.0, 0.05, 0.1, 0.5), back)
        }
        focus(FocusSettings.MODE.GAUSSIAN).let { (doc, back) ->
            assertEquals("gaussian", doc.getString("type"))
            assertEquals(FocusSettings.MODE.GAUSSIAN, back.focusMode)
            // For gaussian focus, only intensity is checked after the reread.
            assertEquals(0.5f, back.intensity, 1e-4f)
        }
        // An app with default focus writes no focus operation.
        assertNull(options(export(app()), "focus"))
    }

    @Test
    fun layersKeepTheirOrder() {
        val list = app()
        // A crop of 200 x 100 pixels: layer sizes are doubled in the file.
        list[TransformSettings::class].relativeCropRect = RelativeRectFast(0.25, 0.0, 0.75, 0.5, 2.0)
        // setPosition takes x, y, rotation, text size and width, as checked after the reread.
        val label = TextLayerSettings(TextStickerConfig("Hi", Paint.Align.LEFT, FontAsset("sans"), Color.RED, Color.BLUE))
                .apply { setPosition(0.5f, 0.25f, 30f, 0.1, 0.4) }
        val sticker = ImageStickerLayerSettings(star).apply {
            setPosition(0.6f, 0.3f, 0f, 0.2)
            stickerSolidColor = Color.RED
            opacity = 0.5f
            contrast = 0.4f
            brightness = 0.1f
            flipHorizontal()
        }
        val design = TextDesignLayerSettings(TextDesign("block")).apply {
            setPosition(0.4f, 0.2f, 10f, 0.3)
            text = "Sale"; seed = 7; color = Color.GREEN; isInverted = true; paddingRelativeToImageSmallerSide = 0.02
        }
        list[FrameSettings::class].apply { frameConfig = FrameAsset("wood"); frameScale = 0.1f; frameOpacity = 0.8f }
        list[OverlaySettings::class].apply { overlayAsset = OverlayAsset("paper"); blendMode = BlendMode.MULTIPLY; intensity = 0.6f }
        list[BrushSettings::class].painting.paintChunks.add(PaintChunk(Brush(0.01, 0.5, Color.BLACK), floatArrayOf(0.3f, 0.1f, 0.7f, 0.4f)))
        listOf(label, sticker, list[FrameSettings::class], design, list[OverlaySettings::class], list[BrushSettings::class])
                .forEach { list[LayerListSettings::class].addLayer(it) }

        val doc = sprites(export(list))
        assertEquals(listOf("text", "sticker", "frame", "textDesign", "overlay", "brush"), doc.map { it.getString("type") })
        doc[0].getJSONObject("options").run {
            // With the crop covering only the top half, text size 0.1 is doubled to 0.2, and y
            // 0.25 becomes 0.25 / 0.5 = 0.5 of the crop.
            assertEquals(0.2, getDouble("fontSize"), e)
            assertEquals("left", getString("alignment"))
            assertEquals(0.5, getJSONObject("position").getDouble("y"), e)
        }
        doc[1].getJSONObject("options").run {
            // x 0.6 inside a crop from 0.25 to 0.75 becomes (0.6 - 0.25) / 0.5 = 0.7, and the
            // width 0.2 doubles to 0.4. Contrast 0.4 is halved to 0.2, as in the colour
            // adjustments.
            assertEquals(0.7, getJSONObject("position").getDouble("x"), e)
            assertEquals(0.4, getJSONObject("dimensions").getDouble("width"), e)
            assertEquals("solid", getString("tintMode"))
            assertEquals(0.2, getJSONObject("adjustments").getDouble("contrast"), e)
        }
        assertEquals("multiply", doc[4].getJSONObject("options").getString("blendMode"))

        val back = reread(list)
        val l = layers(back)
        assertEquals(6, l.size)
        (l[0] as TextLayerSettings).run {
            assertEquals("Hi", stickerConfig.text)
            assertEquals(Paint.Align.LEFT, stickerConfig.align)
            assertEquals("sans", stickerConfig.font.id)
            assertEquals(Color.RED, stickerConfig.color)
            assertEquals(Color.BLUE, stickerConfig.backgroundColor)
            assertArrayEquals(doubleArrayOf(0.5, 0.25, 30.0, 0.1, 0.4),
                    doubleArrayOf(stickerX, stickerY, stickerRotation.toDouble(), stickerTextSize, stickerWidth), e)
        }
        (l[1] as ImageStickerLayerSettings).run {
            // The reader reuses the registered asset object rather than building a new one.
            assertSame(star, stickerConfig)
            // The height 0.1 is half the width 0.2, matching the 2 x 1 star PNG.
            assertArrayEquals(doubleArrayOf(0.6, 0.3, 0.2, 0.1, 0.5, 0.4, 0.1),
                    doubleArrayOf(stickerX, stickerY, relativeWidth, relativeHeight, opacity.toDouble(), contrast.toDouble(), brightness.toDouble()), e)
            assertEquals(Color.RED, tintColor)
            assertEquals(ImageStickerLayerSettings.TintMode.SOLID, tintMode)
            assertTrue(isHorizontalFlipped)
        }
        // The frame layer is the list's own FrameSettings object, not a copy.
        assertSame(back[FrameSettings::class], l[2])
        assertEquals("wood", back[FrameSettings::class].frameConfig.id)
        assertEquals(0.8f, back[FrameSettings::class].frameOpacity, 1e-4f)
        (l[3] as TextDesignLayerSettings).run {
            assertEquals("block", stickerConfig.id)
            assertEquals("Sale", text)
            assertEquals(7L, seed)
            assertEquals(Color.GREEN, color)
            assertTrue(isInverted)
            assertArrayEquals(doubleArrayOf(0.4, 0.2, 10.0, 0.3, 0.02),
                    doubleArrayOf(stickerX, stickerY, stickerRotation.toDouble(), relativeWidth, paddingRelativeToImageSmallerSide), e)
        }
        assertEquals(BlendMode.MULTIPLY, (l[4] as OverlaySettings).blendMode)
        assertEquals("paper", back[OverlaySettings::class].overlayAsset.id)
        (l[5] as BrushSettings).painting.paintChunks.single().run {
            assertArrayEquals(floatArrayOf(0.3f, 0.1f, 0.7f, 0.4f), points.createArray(), 1e-4f)
            assertEquals(0.01, brush.radius, e)
            assertEquals(0.5, brush.hardness, e)
            assertEquals(Color.BLACK, brush.color)
        }

        // A layer that fails to write leaves the layer list unlocked.
        val gone = ImageStickerAsset("gone", ImageSource(Uri.fromFile(File("gone.png"))), isTemporary = true)
        list[LayerListSettings::class].addLayer(ImageStickerLayerSettings(gone))
        try {
            export(list)
            throw AssertionError("no IOException")
        } catch (expected: IOException) {
        }
        // If the list were still held by the failed export, this add would block. The join with a
        // timeout makes the test fail instead of hang.
        val adder = thread(isDaemon = true) { list[LayerListSettings::class].addLayer(label) }
        adder.join(5000)
        assertFalse(adder.isAlive)
    }

    @Test
    fun trimOfAVideo() {
        // The file is not an image, and the shadow supplies only video metadata, so the source is
        // treated as a 640 x 360 video.
        val video = File.createTempFile("clip", ".mp4").apply { deleteOnExit(); writeText("no image") }
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")
        val list = app(source = Uri.fromFile(video))
        list[TrimSettings::class].apply { startTimeInNanoseconds = 1_000_000_000; endTimeInNanoseconds = 2_000_000_000 }

        val doc = export(list)
        assertEquals("video", doc.getJSONObject("image").getString("type"))
        assertEquals(640, doc.getJSONObject("image").getInt("width"))
        // Trim times are written as nanoseconds, 1e9 for one second.
        assertEquals(1e9, options(doc, "trim")!!.getDouble("startTime"), 0.0)
        assertEquals(2e9, options(doc, "trim")!!.getDouble("endTime"), 0.0)

        val back = reread(list, app(source = Uri.fromFile(video)))
        // A video source leaves LoadState with no image source.
        assertNull(back[LoadState::class].imageSource)
        assertEquals(1_000_000_000L, back[TrimSettings::class].startTimeInNanoseconds)
        assertEquals(2_000_000_000L, back[TrimSettings::class].endTimeInNanoseconds)

        // Trimmed at one end only: the other end keeps its default.
        for ((start, end) in listOf(0L to 2_000_000_000L, 1_000_000_000L to -1L)) {
            list[TrimSettings::class].apply { startTimeInNanoseconds = start; endTimeInNanoseconds = end }
            reread(list, app(source = Uri.fromFile(video)))[TrimSettings::class].run {
                assertEquals(start to end, startTimeInNanoseconds to endTimeInNanoseconds)
            }
        }
    }

    @Test
    fun customStickerIsEmbeddedOnceAndComesBack() {
        val data = png(3, 1)
        // A temporary sticker built from base64 data, so the writer has to embed it in the
        // document.
        val mine = ImageStickerAsset.createTemporaryStickerAsset("mine", data)
        val list = app()
        // Two layers share one asset, but the asset library must hold only one copy of it.
        repeat(2) { list[LayerListSettings::class].addLayer(ImageStickerLayerSettings(mine).apply { setPosition(0.5f, 0.5f, 0f, 0.3) }) }

        val stickers = export(list).getJSONObject("assetLibrary").getJSONObject("assets").getJSONArray("stickers")
        assertEquals(1, stickers.length())
        assertEquals("mine", stickers.getJSONObject(0).getString("identifier"))
        assertEquals("image/png", stickers.getJSONObject(0).getJSONObject("raster").getString("mimeType"))
        // The embedded data is the same base64 string the asset was created from.
        assertEquals(data, stickers.getJSONObject(0).getJSONObject("raster").getString("data"))

        val back = reread(list)
        val asset = back[AssetConfig::class].getAssetById(ImageStickerAsset::class, "mine")!!
        assertTrue(asset.isTemporary)
        // Reading the embedded asset also adds it to the personal stickers in UiConfigSticker.
        assertSame(asset, back[UiConfigSticker::class].personalStickerList.single().asset)
        assertEquals(listOf(asset, asset), layers(back).map { (it as ImageStickerLayerSettings).stickerConfig })
        // The height 0.1 is the width 0.3 times 1/3, from the 3 x 1 PNG.
        assertEquals(0.1, (layers(back)[0] as ImageStickerLayerSettings).relativeHeight, e)

        // Without the feature the sticker stays unknown, and its sprites are left out.
        val without = reread(list, app(features = Feature.values().filter { it != Feature.ALLOW_CUSTOM_ASSET }.toTypedArray()))
        assertTrue(layers(without).isEmpty())
    }

    @Test
    fun inputImageDrivesTheMaths() {
        // Half the image's width is cropped: 20 x 30 pixels of a 40 x 30 image, but 200 x 200 of
        // 400 x 200. Sizes follow the crop's shorter side.
        val document = """{"image":{"type":"image/png","width":40,"height":30,"data":"${png(40, 30)}"},"operations":[
            {"type":"transform","options":{"start":{"x":0,"y":0},"end":{"x":0.5,"y":1}}},
            {"type":"sprite","options":{"sprites":[{"type":"text","options":{"text":"a","fontIdentifier":"sans","fontSize":0.2}}]}}]}"""
        // The source is null and readInputImage is true, so the size and format come from the
        // embedded 40 x 30 PNG.
        val withImage = app(source = null).also { IMGLYFileReader(it).readJson(document, readInputImage = true) }
        assertEquals(40, withImage[LoadState::class].sourceSize.width)
        assertEquals(30, withImage[LoadState::class].sourceSize.height)
        assertEquals("image/png", withImage[LoadState::class].imageSource!!.imageFormat.mimeType)
        // With the 40 x 30 image the font size 0.2 becomes 0.1.
        assertEquals(0.1, (layers(withImage).single() as TextLayerSettings).stickerTextSize, e)

        // The default read drops the image data, so the app's 400 x 200 source applies and 0.2
        // stays 0.2.
        val withoutImage = read(document)
        assertEquals(400, withoutImage[LoadState::class].sourceSize.width)
        assertEquals(0.2, (layers(withoutImage).single() as TextLayerSettings).stickerTextSize, e)
    }

    @Test
    fun transformWorkedExamples() {
        // Reader: aspect 2, 90 degrees, start (0.25, 0.25), end (0.75, 0.75) give 0.375..0.625
        // across and 0..1 down; the writer turns it back.
        val list = read(ops("""{"type":"transform","options":{"start":{"x":0.25,"y":0.25},"end":{"x":0.75,"y":0.75}}}""",
                """{"type":"orientation","options":{"rotation":90}}"""))
        // Across: 0.375 to 0.625; down: 0 to 1, as the comment above works out.
        assertRect(doubleArrayOf(0.375, 0.0, 0.625, 1.0), list[TransformSettings::class].relativeCropRect)
        options(export(list), "transform")!!.run {
            assertEquals(0.25, getJSONObject("start").getDouble("x"), e)
            assertEquals(0.75, getJSONObject("end").getDouble("y"), e)
        }

        // Writer: x 0.2..0.6, y 0.1..0.5 turned by 90 degrees would reach above the image, so it is
        // first shrunk by 0.75 to x 0.25..0.55, y 0.15..0.45, then written as x 0.325..0.475, y 0..0.6.
        list[TransformSettings::class].relativeCropRect = RelativeRectFast(0.2, 0.1, 0.6, 0.5, 2.0)
        options(export(list), "transform")!!.run {
            assertEquals(0.325, getJSONObject("start").getDouble("x"), e)
            assertEquals(0.0, getJSONObject("start").getDouble("y"), e)
            assertEquals(0.475, getJSONObject("end").getDouble("x"), e)
            assertEquals(0.6, getJSONObject("end").getDouble("y"), e)
        }

        // Radians above 180 degrees wrap to negative ones; flips become turns.
        fun orientation(rotation: Double, flips: String) = read(ops(
                """{"type":"transform","options":{"rotation":${Math.toRadians(rotation)}}}""",
                """{"type":"orientation","options":{"rotation":90,$flips}}"""))[TransformSettings::class]
        // 270 degrees in radians comes back as an offset of -90. A vertical flip is a horizontal
        // flip plus a 180 degree turn, so orientation 90 becomes 270, flipped.
        orientation(270.0, "\"flipVertically\":true").run {
            assertEquals(-90f, orientationOffsetRotation, 1e-3f)
            assertEquals(270, orientationRotation)
            assertTrue(isHorizontalFlipped)
        }
        // Both flips together make a 180 degree turn with no flip, so 90 becomes 270 and
        // isHorizontalFlipped is false.
        orientation(90.0, "\"flipVertically\":true,\"flipHorizontally\":true").run {
            assertEquals(90f, orientationOffsetRotation, 1e-3f)
            assertEquals(270, orientationRotation)
            assertFalse(isHorizontalFlipped)
        }
    }

    @Test
    fun cropAspectByIdentifierRatioOrFree() {
        // The identifier argument is spliced in as raw JSON right after end; empty leaves it out.
        fun aspect(start: String, end: String, identifier: String = "") = read(ops(
                """{"type":"transform","options":{"start":$start,"end":$end$identifier}}""")
        )[TransformSettings::class].aspectConfig.id
        val full = "{\"x\":1,\"y\":1}"
        // A known identifier wins, whatever the crop's ratio.
        assertEquals("crop_16_9", aspect("{\"x\":0,\"y\":0}", full, ",\"identifier\":\"crop_16_9\""))
        // An unknown identifier falls back to the free aspect, imgly_crop_free.
        assertEquals("imgly_crop_free", aspect("{\"x\":0,\"y\":0}", full, ",\"identifier\":\"unknown\""))
        // 201 x 200 pixels is within the tolerance of 1:1; the fixed-size 1:1 is passed over.
        assertEquals("crop_1_1", aspect("{\"x\":0,\"y\":0}", "{\"x\":0.5025,\"y\":1}"))
        // 0.52 of 400 is 208 x 200 pixels, outside the 1:1 tolerance, so the aspect is free.
        assertEquals("imgly_crop_free", aspect("{\"x\":0,\"y\":0}", "{\"x\":0.52,\"y\":1}"))
        // A crop of zero height has no ratio to match and reads as free.
        assertEquals("imgly_crop_free", aspect("{\"x\":0,\"y\":0.5}", "{\"x\":0.5,\"y\":0.5}"))
    }

    @Test
    fun adjustmentAndScaleMappings() {
        val list = app()
        // Gamma below 1 is doubled around 1: 0.75 gives (0.75 - 1) x 2 = -0.5. Negative contrast
        // is written unchanged.
        list[ColorAdjustmentSettings::class].apply { gamma = 0.75f; contrast = -0.4f }
        options(export(list), "adjustments")!!.run {
            assertEquals(-0.5, getDouble("gamma"), e)
            assertEquals(-0.4, getDouble("contrast"), e)
        }
        // On reading, negative gamma is halved, 1 + (-0.4) / 2 = 0.8, and positive contrast is
        // doubled, 0.3 to 0.6.
        read(ops("""{"type":"adjustments","options":{"gamma":-0.4,"contrast":0.3}}"""))[ColorAdjustmentSettings::class].run {
            assertEquals(0.8f, gamma, 1e-4f)
            assertEquals(0.6f, contrast, 1e-4f)
        }
        // Positive gamma is added to 1, 0.4 giving 1.4; negative contrast reads back unchanged.
        read(ops("""{"type":"adjustments","options":{"gamma":0.4,"contrast":-0.3}}"""))[ColorAdjustmentSettings::class].run {
            assertEquals(1.4f, gamma, 1e-4f)
            assertEquals(-0.3f, contrast, 1e-4f)
        }
        // Reader: image 100 x 50, crop 0.2 x 0.5 is 20 < 25 pixels, so the scale is 20 / 100 = 0.2.
        val scaled = read(ops("""{"type":"transform","options":{"start":{"x":0,"y":0},"end":{"x":0.2,"y":0.5}}}""",
                """{"type":"sprite","options":{"sprites":[{"type":"text","options":{"text":"a","fontIdentifier":"sans","fontSize":1}}]}}"""),
                app(100, 50))
        assertEquals(0.2, (layers(scaled).single() as TextLayerSettings).stickerTextSize, e)
    }

    @Test
    fun writerLeavesOutWhatIsUnset() {
        val list = app()
        // An empty brush layer: with no strokes it is left out of the sprites.
        list[LayerListSettings::class].addLayer(list[BrushSettings::class])
        val doc = export(list)
        assertNull(options(doc, "trim"))
        assertNull(options(doc, "filter"))
        assertNull(options(doc, "adjustments"))
        assertTrue(sprites(doc).isEmpty())
        // With no custom assets the document has no assetLibrary at all.
        assertTrue(doc.isNull("assetLibrary"))
        try {
            // A null stream is expected to raise IOException, not NullPointerException.
            IMGLYFileWriter(list).writeJson(null as java.io.OutputStream?)
            throw AssertionError("no IOException")
        } catch (expected: IOException) {
        }
    }

    @Test
    fun readerLeavesOutUnknownSprites() {
        // The unknown operation type, the unknown sticker and frame identifiers, the text with no
        // options and the unknown sprite type are all skipped.
        val list = read(ops("""{"type":"unknown","options":{}}""", """{"type":"sprite","options":{"sprites":[
            {"type":"sticker","options":{"identifier":"nowhere"}},
            {"type":"frame","options":{"identifier":"nowhere"}},
            {"type":"text"},
            {"type":"hologram","options":{}},
            {"type":"frame","options":{"identifier":"wood"}}]}}"""))
        // Only the frame named wood survives, as the list's own FrameSettings.
        assertEquals(listOf(list[FrameSettings::class]), layers(list))
    }

    @Test
    fun transformationMatchesHandWorkedValues() {
        val m = Transformation.permanent()
        // Rotating 90 degrees about (1, 1) takes (2, 1) to (1, 2).
        m.setRotate(90f, 1f, 1f)
        val p = floatArrayOf(2f, 1f)
        m.mapPoints(p)
        assertArrayEquals(floatArrayOf(1f, 2f), p, 1e-5f)

        // Unit square onto a trapezoid: H = [2 1 0; 0 2 0; 0 1 1], so (0.5, 0.5) goes to (1, 2/3).
        val square = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
        // Four point pairs define a full perspective map. With H as given, (0.5, 0.5) gives (1.5,
        // 1, 1.5) before division, so (1, 2/3).
        assertTrue(m.setPolyToPoly(square, 0, floatArrayOf(0f, 0f, 2f, 0f, 1.5f, 1f, 0.5f, 1f), 0, 4))
        val q = floatArrayOf(0.5f, 0.5f)
        m.mapPoints(q)
        assertArrayEquals(floatArrayOf(1f, 2f / 3), q, 1e-5f)

        // Two points: rotate, scale and translate. (0, 0) -> (1, 1), (1, 0) -> (1, 3): (0, 1) -> (-1, 1).
        assertTrue(m.setPolyToPoly(square, 0, floatArrayOf(1f, 1f, 1f, 3f), 0, 2))
        val r = floatArrayOf(0f, 1f)
        m.mapPoints(r)
        assertArrayEquals(floatArrayOf(-1f, 1f), r, 1e-5f)
        // A source whose four points all coincide cannot be mapped, so setPolyToPoly returns
        // false.
        assertFalse(m.setPolyToPoly(floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f), 0, square, 0, 4))
    }
}
