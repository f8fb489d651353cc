/*
 * Restores editor state from a serialized PESDK JSON document by writing into the settings models
 * held by settingsList. Each readJson overload passes its input to IMGLYJsonReader, and parseFile
 * maps the resulting map to a PESDKFile, adjusts the version used for asset lookups, and then runs
 * the parse steps in a fixed order. The transformation step fills the crop rotation, scale, flip
 * flag and cropToImageCordMatrix, and the sprite and focus readers use these to turn stored
 * crop-relative values into image-relative ones, so it must run before them. This state lives in
 * fields, so an instance holds the values of its most recent parse. Most steps catch
 * NoClassDefFoundError, so an absent optional class skips that step or sprite without stopping the
 * read.
 */
package ly.img.android.serializer._3

import android.support.annotation.WorkerThread

import java.io.File
import java.io.InputStream
import java.io.Reader

import kotlin.jvm.JvmOverloads
import kotlin.math.roundToLong
import kotlin.math.sqrt

import ly.img.android.Feature
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.BlendModeAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.config.SemVersion
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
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
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.utils.UriHelper
import ly.img.android.serializer._3._0._0.PESDKFile
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOperation
import ly.img.android.serializer._3._0._0.PESDKFileBrushSprite
import ly.img.android.serializer._3._0._0.PESDKFileFilterOperation
import ly.img.android.serializer._3._0._0.PESDKFileFocusOperation
import ly.img.android.serializer._3._0._0.PESDKFileFrameSprite
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocus
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocus
import ly.img.android.serializer._3._0._0.PESDKFileMeta
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocus
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOperation
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySprite
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocus
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOperation
import ly.img.android.serializer._3._0._0.PESDKFileStickerSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextSprite
import ly.img.android.serializer._3._0._0.PESDKFileTransformOperation
import ly.img.android.serializer._3._0._0.PESDKFileTrimOperation
import ly.img.android.serializer._3.type.FileMapper
import ly.img.android.serializer._3.type.IMGLYJsonReader

/**
 * Reader class that reads [PESDKFile] from the file system or memory.
 *
 * To read asset data it use the [settingsList] to store its state.
 */
class IMGLYFileReader(private val settingsList: SettingsHolderInterface) {

    /**
     * Tolerance used for the aspect matching of crop.
     */
    val tolerance = 0.01f

    /**
     * Set by parseFile before any parse step runs; as lateinit properties, reading them before
     * that throws.
     */
    private lateinit var file: PESDKFile
    private lateinit var semVersion: SemVersion

    /**
     * Source image bounds in pixels, filled by loadImageInfo; the crop math and the text-design
     * padding default read its width, height and aspect.
     */
    private lateinit var imageRect: MultiRect

    /**
     * Fetched once when the reader is built; every asset lookup in the parse steps goes through
     * this AssetConfig.
     */
    private val config = settingsList[AssetConfig::class]
    private var imageAspect = 1.0
    /**
     * Total crop rotation in degrees, negated when the crop is horizontally flipped;
     * toImageDegrees subtracts or adds it to sprite angles.
     */
    private var cropRotationValue = 0f
    /**
     * Ratio of the crop's shorter pixel side to the matching image side; sprite sizes, brush sizes
     * and focus radii are multiplied by it.
     */
    private var cropScaleValue = 1.0
    /**
     * Horizontal flip left after flips are folded into rotation; sprite readers xor their own flip
     * with it.
     */
    private var cropIsHorizontalFlipped = false
    /**
     * Rebuilt on each parse as a four-point mapping from the crop's unit square to the rotated
     * crop corners in image-relative coordinates; readers map stored points through it in place.
     */
    private val cropToImageCordMatrix = Transformation.permanent()

    /**
     * Reads [PESDKFile] from an [InputStream]. Internally it will use [IMGLYJsonReader] for it.
     *
     * @see IMGLYJsonReader.readJson
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: InputStream, readInputImage: Boolean = false) {
        // Every overload passes readInputImage both to the JSON reader and to parseFile, which
        // decides whether the embedded image replaces the load source.
        parseFile(IMGLYJsonReader.readJson(input, readInputImage), readInputImage)
    }

    /**
     * Reads [PESDKFile] from an [ByteArray]. Internally it will use [IMGLYJsonReader] for it.
     *
     * @see IMGLYJsonReader.readJson
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: ByteArray, readInputImage: Boolean = false) {
        parseFile(IMGLYJsonReader.readJson(input, readInputImage), readInputImage)
    }

    /**
     * Reads [PESDKFile] from an [Reader]. Internally it will use [IMGLYJsonReader] for it.
     *
     * @see IMGLYJsonReader.readJson
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: Reader, readInputImage: Boolean = false) {
        parseFile(IMGLYJsonReader.readJson(input, readInputImage), readInputImage)
    }

    /**
     * Reads [PESDKFile] from an [File]. Internally it will use [IMGLYJsonReader] for it.
     *
     * @see IMGLYJsonReader.readJson
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: File, readInputImage: Boolean = false) {
        parseFile(IMGLYJsonReader.readJson(input, readInputImage), readInputImage)
    }

    /**
     * Reads [PESDKFile] from a JSON [String]. Internally it will use [IMGLYJsonReader] for it.
     *
     * @see IMGLYJsonReader.readJson
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: String, readInputImage: Boolean = false) {
        parseFile(IMGLYJsonReader.readJson(input, readInputImage), readInputImage)
    }

    /**
     * Maps the data to a [PESDKFile] and applies it to the settings.
     */
    private fun parseFile(data: Map<String, Any?>, readInputImage: Boolean) {
        // Every later step reads from this mapped file rather than the raw map.
        file = FileMapper.readFrom(data)

        semVersion = file.version
        // iOS files with versions from 3.1.1 up to but not including 3.5.0 are treated as 3.5.0;
        // for example 3.2.0 from iOS becomes 3.5.0, while 3.2.0 from another platform stays.
        // semVersion is passed to every asset-map lookup below.
        if (file.meta?.platform == PESDKFileMeta.Platform.IOS && semVersion >= SemVersion(3, 1, 1) && semVersion < SemVersion(3, 5, 0)) {
            semVersion = SemVersion(3, 5, 0)
        }

        // The load source changes only when asked and when the file carries base64 image data;
        // otherwise the current source is kept.
        if (readInputImage) {
            file.image?.data?.let {
                settingsList[LoadSettings::class].source = UriHelper.createFromBase64String(it)
            }
        }

        // Order matters: image info feeds the crop math, assets must be registered before stickers
        // look them up, and the transformation must set the crop matrix and scale before layers
        // and focus are read.
        loadImageInfo()
        parseAssets()
        parseTransformationAndOrientation()
        parseAdjustments()
        parseFilter()
        parseLayer()
        parseFocus()
        parseTrim()
    }

    private fun loadImageInfo() {
        val stateModel = settingsList[LoadSettings::class].getStateModel(LoadState::class)
        // Source info is loaded first so that sourceSize holds the image's pixel dimensions used
        // for imageRect.
        stateModel.loadSourceInfo()
        imageRect = MultiRect.obtain(0, 0, stateModel.sourceSize.width, stateModel.sourceSize.height)
        imageAspect = imageRect.calculateAspect()
    }

    private fun parseAssets() {
        // Stickers embedded in the file are only registered when the custom-asset feature is
        // enabled.
        if (settingsList.hasFeature(Feature.ALLOW_CUSTOM_ASSET)) {
            val config = settingsList[AssetConfig::class]
            val stickers = file.assetLibrary?.assets?.stickers

            // Stickers without raster data are dropped by mapNotNull; each created temporary asset
            // is added to the config right away.
            stickers?.mapNotNull {
                it.raster?.let { raster ->
                    ImageStickerAsset.createTemporaryStickerAsset(it.identifier, raster.data).also { asset ->
                        config.addAsset(asset)
                    }
                }
            }?.let { assets ->
                try {
                    // Adding the items to the personal sticker list needs the UI module; if its
                    // classes are missing the error is swallowed, but the assets already added to
                    // the config stay usable.
                    val uiConfigSticker = settingsList[UiConfigSticker::class]
                    for (asset in assets) {
                        val item = ImageStickerItem.createFromAsset(asset)
                        uiConfigSticker.addToPersonalStickerList(item)
                    }
                } catch (e: NoClassDefFoundError) {
                    // UI module not available
                }
            }
        }
    }

    /**
     * Turns the orientation and transform operations into TransformSettings, a crop aspect and the
     * crop state fields that later readers use.
     */
    private fun parseTransformationAndOrientation() {
        val transformOp = file.getOperation(PESDKFileTransformOperation::class)

        val orientationOp = file.getOperation(PESDKFileOrientationOperation::class)

        val transformSettings = settingsList[TransformSettings::class]

        var rotation: Int
        val isVFlip: Boolean
        var isHFlip: Boolean

        // Without an orientation operation the image is taken as unrotated and unflipped.
        if (orientationOp != null) {
            rotation = orientationOp.options.rotation
            isHFlip = orientationOp.options.flipHorizontally
            isVFlip = orientationOp.options.flipVertically
        } else {
            rotation = 0
            isHFlip = false
            isVFlip = false
        }

        val offsetRotation: Float
        val cropRect: RelativeRectFast

        if (transformOp != null) {
            // The stored rotation is in radians; after conversion, angles above 180 are folded
            // into negatives, so 270° becomes -90° while 180° stays.
            offsetRotation = (transformOp.options.rotation?.let {
                Math.toDegrees(it).toFloat()
            } ?: 0f).run { if (this > 180) this - 360 else this }


            // For 0° or 180° orientation, the stored start and end points are the crop rectangle
            // as they are.
            if (rotation % 180 == 0) {
                cropRect = RelativeRectFast(
                        left = transformOp.options.start.x,
                        top = transformOp.options.start.y,
                        right = transformOp.options.end.x,
                        bottom = transformOp.options.end.y,
                        aspect = imageRect.calculateAspect())
            } else {

                // For 90° or 270° the stored extents are swapped between axes and rescaled by the
                // aspect around the same centre; with imageAspect 2, start (0.25, 0) and end
                // (0.75, 1) give heightHalf 0.5, widthHalf 0.25 and centre (0.5, 0.5), so the rect
                // is 0.25, 0, 0.75, 1.
                val heightHalf = (transformOp.options.end.x - transformOp.options.start.x) / 2.0 * imageAspect
                val widthHalf = (transformOp.options.end.y - transformOp.options.start.y) / 2.0 / imageAspect

                val cx = (transformOp.options.end.x + transformOp.options.start.x) / 2.0
                val cy = (transformOp.options.end.y + transformOp.options.start.y) / 2.0


                cropRect = RelativeRectFast(
                        left = cx - widthHalf,
                        top = cy - heightHalf,
                        right = cx + widthHalf,
                        bottom = cy + heightHalf,
                        aspect = imageRect.calculateAspect())
            }
        } else {
            offsetRotation = 0f
            // Without a transform the crop is the whole image at 0° or 180°; at 90° or 270° it is
            // centred and swapped by aspect, so imageAspect 2 gives left 0.25, right 0.75, top
            // -0.5, bottom 1.5.
            cropRect = if (rotation % 180 == 0) {
                RelativeRectFast(
                        left = 0.0,
                        top = 0.0,
                        right = 1.0,
                        bottom = 1.0,
                        aspect = imageRect.calculateAspect())

            } else {
                RelativeRectFast(
                        left = 0.5 - 0.5 / imageAspect,
                        top = 0.5 - imageAspect * 0.5,
                        right = 0.5 + 0.5 / imageAspect,
                        bottom = 0.5 + imageAspect * 0.5,
                        aspect = imageRect.calculateAspect())
            }
        }

        // Both flips together equal a 180° turn with no flip, and a vertical flip alone equals a
        // 180° turn plus a horizontal flip, so only a horizontal flip is left afterwards.
        if (isHFlip && isVFlip) {
            rotation += 180
            isHFlip = false
        } else if (isVFlip) {
            rotation += 180
            isHFlip = true
        }

        this.cropIsHorizontalFlipped = isHFlip
        this.cropRotationValue = rotation + offsetRotation

        // Crop size in pixels; for a 1000x500 image and a crop 0.4 wide and 1 high this is
        // 400x500.
        val uiCropScaleWidth = cropRect.width() * imageRect.width()
        val uiCropScaleHeight = cropRect.height() * imageRect.height()

        // The shorter crop side is divided by the image side along the same screen axis, with
        // image width and height swapped at 90° or 270°; the 400x500 crop at 0° gives 400 / 1000 =
        // 0.4.
        this.cropScaleValue = if (uiCropScaleWidth < uiCropScaleHeight) {
            uiCropScaleWidth / (if (rotation % 180 == 0) imageRect.width() else imageRect.height())
        } else {
            uiCropScaleHeight / (if (rotation % 180 == 0) imageRect.height() else imageRect.width())
        }


        transformSettings.isHorizontalFlipped = isHFlip
        transformSettings.orientationRotation = rotation
        transformSettings.orientationOffsetRotation = offsetRotation
        transformSettings.relativeCropRect = cropRect

        // An explicit identifier is looked up and, if not found, leaves aspectConfig unchanged.
        // Without one, the first aspect without a fixed size within tolerance of the crop's pixel
        // ratio is used, else FREE_CROP; a 500x500 crop (1.0) matches any such aspect between 0.99
        // and 1.01.
        if (transformOp != null) {
            val cropIdentifier = transformOp.options.identifier
            if (cropIdentifier != null) {
                config.getAssetById(CropAspectAsset::class, cropIdentifier)?.let {
                    transformSettings.aspectConfig = it
                }
            } else {

                val uiAspectValue = uiCropScaleWidth / uiCropScaleHeight
                transformSettings.aspectConfig = config.getAssetMap(CropAspectAsset::class).run {
                    firstOrNull {
                        !it.isHasFixedSize &&
                                uiAspectValue >= it.aspect.toDouble() - tolerance &&
                                uiAspectValue <= it.aspect.toDouble() + tolerance
                    }
                } ?: CropAspectAsset.FREE_CROP
            }
        }

        // Unit-square corners in order top-left, top-right, bottom-right, bottom-left; with a
        // horizontal flip the x values are swapped so left and right map mirrored.
        val source = if (isHFlip) {
            floatArrayOf(
                    1f, 0f,
                    0f, 0f,
                    0f, 1f,
                    1f, 1f)
        } else {
            floatArrayOf(
                    0f, 0f,
                    1f, 0f,
                    1f, 1f,
                    0f, 1f)
        }

        // Crop corners in the same order, with x multiplied by imageAspect so the rotation below
        // acts on x and y in proportional units rather than skewing a non-square image.
        val target = FloatArray(8).apply {
            set(0, (cropRect.left() * imageAspect).toFloat())
            set(1, cropRect.top().toFloat())
            set(2, (cropRect.right() * imageAspect).toFloat())
            set(3, cropRect.top().toFloat())
            set(4, (cropRect.right() * imageAspect).toFloat())
            set(5, cropRect.bottom().toFloat())
            set(6, (cropRect.left() * imageAspect).toFloat())
            set(7, cropRect.bottom().toFloat())
        }

        cropToImageCordMatrix.reset()
        // Corners are turned by the negative total rotation about the crop centre, then x is
        // divided by the aspect to return to relative units.
        cropToImageCordMatrix.setRotate(-rotation - offsetRotation, (cropRect.centerX() * imageAspect).toFloat(), cropRect.centerY().toFloat())
        cropToImageCordMatrix.mapPoints(target)

        target[0] = target[0] / imageAspect.toFloat()
        target[2] = target[2] / imageAspect.toFloat()
        target[4] = target[4] / imageAspect.toFloat()
        target[6] = target[6] / imageAspect.toFloat()

        cropToImageCordMatrix.reset()
        // Four point pairs give a full mapping from the unit square to the rotated crop, so a
        // stored point (0.5, 0.5) lands on the crop centre in image-relative coordinates.
        cropToImageCordMatrix.setPolyToPoly(source, 0, target, 0, 4)

        cropRotationValue = rotation + offsetRotation
        // The negation when flipped pairs with toImageDegrees, which adds rather than subtracts
        // this value in the flipped case.
        cropRotationValue = if (isHFlip) -cropRotationValue else cropRotationValue
    }

    /**
     * Converts a stored sprite angle in radians to image degrees by removing the crop rotation;
     * for π/2 with a crop rotation of 90 and no flip the result is 0, and flipped with
     * cropRotationValue -90 it is -90 + -90 = -180.
     */
    private fun toImageDegrees(angrad: Double): Double {
        return if (cropIsHorizontalFlipped) {
            -Math.toDegrees(angrad) + cropRotationValue
        } else {
            Math.toDegrees(angrad) - cropRotationValue
        }
    }


    private fun parseAdjustments() {
        try {
            val op = file.getOperation(PESDKFileAdjustmentsOperation::class)

            if (op != null) {
                val options = op.options
                val settings = settingsList[ColorAdjustmentSettings::class]

                // Gamma is stored as an offset from 1, with negatives halved: 0.4 becomes 1.4 and
                // -0.4 becomes 0.8.
                options.gamma?.toFloat()?.let {
                    settings.gamma = 1 + if (it > 0) it else it * 0.5f
                }
                options.whites?.let { settings.whites = it.toFloat() }
                options.blacks?.let { settings.blacks = it.toFloat() }
                options.temperature?.let { settings.temperature = it.toFloat() }
                options.clarity?.let { settings.clarity = it.toFloat() }
                // The writer halves shadows, so they are doubled back.
                options.shadows?.let { settings.shadow = it.toFloat() * 2 }
                // Positive contrast is doubled and negative contrast kept, so 0.3 becomes 0.6 and
                // -0.3 stays -0.3.
                options.contrast?.toFloat()?.let { settings.contrast = if (it > 0) it * 2 else it }
                options.exposure?.let { settings.exposure = it.toFloat() }
                options.highlights?.let { settings.highlight = it.toFloat() }
                options.saturation?.let { settings.saturation = it.toFloat() }
                options.brightness?.let { settings.brightness = it.toFloat() }
                options.sharpness?.let { settings.sharpness = it.toFloat() }

            }
        } catch (e: NoClassDefFoundError) {
            // A missing class stops the remaining adjustments but not the later parse steps.
            e.printStackTrace()
        }
    }

    private fun parseFilter() {
        try {
            val op = file.getOperation(PESDKFileFilterOperation::class)
            if (op != null) {
                val options = op.options
                val filterSettings = settingsList[FilterSettings::class]
                (config.getAssetMap(FilterAsset::class)[options.identifier, semVersion])?.let {
                    filterSettings.filter = it
                }
                filterSettings.intensity = options.intensity
            }
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
    }

    private fun parseLayer() {
        try {
            // Without a sprite operation no layers are added.
            val op = file.getOperation(PESDKFileSpriteOperation::class) ?: return

            val options = op.options

            val layerList = settingsList[LayerListSettings::class]

            // Sprites are read in file order; unknown sprite types, readers returning null and
            // readers that hit a missing class are skipped without stopping the loop.
            for (sprite in options.sprites) {
                val layerSettings = try {
                    when (sprite) {
                        is PESDKFileTextSprite -> readTextSprite(sprite)
                        is PESDKFileBrushSprite -> readBrushSprite(sprite)
                        is PESDKFileFrameSprite -> readFrameSprite(sprite)
                        is PESDKFileOverlaySprite -> readOverlaySprite(sprite)
                        is PESDKFileStickerSprite -> readStickerSprite(sprite)
                        is PESDKFileTextDesignSprite -> readTextDesignSprite(sprite)
                        else -> null
                    }
                } catch (e: NoClassDefFoundError) {
                    e.printStackTrace()
                    null
                }
                if (layerSettings != null) {
                    // Frame, overlay and brush readers return settings objects taken from
                    // settingsList rather than new ones, and that object is what gets added to the
                    // layer list.
                    layerList.addLayer(layerSettings)
                }
            }

        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
    }

    private fun parseFocus() {
        try {
            val op = file.getOperation(PESDKFileFocusOperation::class)
            if (op != null) {

                val options = op.options
                // Only one focus mode is applied; an options type outside these four leaves
                // FocusSettings untouched.
                when (options) {
                    is PESDKFileRadialFocus -> parseRadialFocus(options)
                    is PESDKFileLinearFocus -> parseLinearFocus(options)
                    is PESDKFileMirroredFocus -> parseMirroredFocus(options)
                    is PESDKFileGaussianFocus -> parseGaussianFocus(options)
                }
            }
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
    }

    private fun parseTrim() {
        try {
            val op = file.getOperation(PESDKFileTrimOperation::class)
            if (op != null) {

                val options = op.options
                val trimSettings = settingsList[TrimSettings::class]
                // File times are rounded to the nearest Long and stored as nanoseconds, so 1.5
                // becomes 2; a missing value leaves that end of the trim unchanged.
                options.startTime?.let { trimSettings.startTimeInNanoseconds = it.roundToLong() }
                options.endTime?.let { trimSettings.endTimeInNanoseconds = it.roundToLong() }
            }
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
    }


    /**
     * Builds a new text layer; a sprite without options yields null and is skipped.
     */
    private fun readTextSprite(sprite: PESDKFileTextSprite): TextLayerSettings? {
        return try {
            val options = sprite.options ?: return null

            val settings = (TextStickerConfig(
                    text = options.text,
                    alignment = options.alignment.value,
                    fontAsset = config.getAssetMap(FontAsset::class)[options.fontIdentifier, semVersion],
                    textColor = options.color.rgba.value,
                    backgroundColor = options.backgroundColor.rgba.value))
                    .let(::TextLayerSettings)

            // mapPoints overwrites the position array with image-relative coordinates; font size
            // and max width are multiplied by cropScaleValue to match.
            val position = options.position.value.also { cropToImageCordMatrix.mapPoints(it) }
            settings.setPosition(
                    position[0],
                    position[1],
                    toImageDegrees(options.rotation).toFloat(),
                    options.fontSize * cropScaleValue,
                    options.maxWidth * cropScaleValue)

            // The layer is mirrored only when exactly one of its own flip and the crop flip is
            // set; both set cancels out.
            if (options.flipHorizontally xor cropIsHorizontalFlipped) {
                settings.flipHorizontal()
            }

            if (options.flipVertically) {
                settings.flipVertical()
            }
            settings
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
            null
        }
    }


    /**
     * Returns the shared FrameSettings; a missing frame asset yields null and leaves frameConfig
     * unchanged.
     */
    private fun readFrameSprite(sprite: PESDKFileFrameSprite): FrameSettings? {
        return try {
            val options = sprite.options ?: return null

            val settings = settingsList[FrameSettings::class]

            val asset = config.getAssetMap(FrameAsset::class)[options.identifier, semVersion]

            if (asset == null) return null

            settings.frameConfig = asset

            // Size and alpha are optional and keep their current values when absent.
            options.size?.let { settings.frameScale = it.toFloat() }
            options.alpha?.let { settings.frameOpacity = it.toFloat() }
            settings
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
            null
        }
    }

    private fun readStickerSprite(sprite: PESDKFileStickerSprite): ImageStickerLayerSettings? {
        return try {
            val options = sprite.options ?: return null

            // Temporary assets registered by parseAssets are found here; a sticker whose asset is
            // missing is dropped.
            val asset = (config.getAssetMap(ImageStickerAsset::class)[options.identifier, semVersion]
                    ?: return null)
            val settings = ImageStickerLayerSettings(asset)

            val position = options.position.value.also { cropToImageCordMatrix.mapPoints(it) }
            // The sticker's larger dimension, scaled by cropScaleValue, sets its size.
            settings.setPosition(
                    position[0],
                    position[1],
                    toImageDegrees(options.rotation).toFloat(),
                    options.dimensions.max * cropScaleValue)

            options.adjustments?.let {
                // Same contrast rule as the global adjustments: positives doubled, negatives kept.
                settings.contrast = if (it.contrast > 0) it.contrast * 2 else it.contrast
                settings.brightness = it.brightness
                settings.saturation = it.saturation
            }

            if (options.flipHorizontally xor cropIsHorizontalFlipped) {
                settings.flipHorizontal()
            }

            if (options.flipVertically) {
                settings.flipVertical()
            }

            options.alpha?.let { settings.opacity = it.toFloat() }

            options.tintColor?.let { color ->
                val colorInt = color.rgba.value
                // A "solid" mode always wins; "colorized", or a colorized asset, sets the colorize
                // colour; any other mode, including none, falls back to a solid colour.
                if ("solid" == options.tintMode) {
                    settings.stickerSolidColor = colorInt
                } else if ("colorized" == options.tintMode || asset.optionMode == ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER) {
                    settings.stickerColorizeColor = colorInt
                } else {
                    settings.stickerSolidColor = colorInt
                }

            }
            settings
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
            null
        }
    }


    /**
     * Builds a text-design layer from the asset found by identifier and version; a missing asset
     * drops the sprite.
     */
    private fun readTextDesignSprite(sprite: PESDKFileTextDesignSprite): TextDesignLayerSettings? {
        return try {
            val options = sprite.options ?: return null

            val asset = (config.getAssetMap(TextDesign::class)[options.identifier, semVersion]
                    ?: return null)
            val settings = TextDesignLayerSettings(asset)

            val position = options.position.value.also { cropToImageCordMatrix.mapPoints(it) }
            settings.setPosition(
                    position[0],
                    position[1],
                    toImageDegrees(options.rotation).toFloat(),
                    options.width * cropScaleValue)

            if (options.flipHorizontally xor cropIsHorizontalFlipped) {
                settings.flipHorizontal()
            }

            if (options.flipVertically) {
                settings.flipVertical()
            }

            settings.isInverted = options.inverted
            settings.text = options.text
            settings.seed = options.seed
            settings.color = options.color.rgba.value
            // Without a stored padding the value is twice the image diagonal in pixels; a 300x400
            // image gives 2 × 500 = 1000.
            settings.paddingRelativeToImageSmallerSide = options.padding ?: (sqrt((imageRect.width() * imageRect.width()).toDouble() + imageRect.height().toDouble() * imageRect.height()) * 2)

            settings
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Places a mirrored focus band centred between the mapped start and end points.
     */
    private fun parseMirroredFocus(focusOptions: PESDKFileMirroredFocus) {
        try {
            val options = focusOptions.options

            val startP = options.start.value.also { cropToImageCordMatrix.mapPoints(it) }
            val endP = options.end.value.also { cropToImageCordMatrix.mapPoints(it) }


            // x differences are scaled by imageAspect before atan2, so with aspect 2, start (0.2,
            // 0.5) and end (0.4, 0.5) give dx 0.4, dy 0 and an angle of 0°.
            val dx = endP[0] * imageAspect - startP[0] * imageAspect
            val dy = endP[1].toDouble() - startP[1]

            val degrees = Math.toDegrees(Math.atan2(dy, dx))

            val size = options.size
            // The outer edge is the band size plus its gradient; both are scaled by cropScaleValue
            // below.
            val effectiveSize = size + options.gradientSize


            val settings = settingsList[FocusSettings::class]

            settings.focusMode = FocusSettings.MODE.MIRRORED
            // Blur radius is multiplied by 20 and by cropScaleValue; the radial and gaussian
            // readers skip the crop scale.
            settings.intensity = ((options.blurRadius * 20f) * cropScaleValue).toFloat()

            settings.setFocusPosition(
                    (startP[0] + endP[0]) / 2.0,
                    (startP[1] + endP[1]) / 2.0,
                    degrees.toFloat(),
                    size * cropScaleValue,
                    effectiveSize * cropScaleValue)
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
    }

    /**
     * Places a radial focus centred on the mapped start point, with the end point setting the
     * radius.
     */
    private fun parseRadialFocus(focusOptions: PESDKFileRadialFocus) {
        try {
            val options = focusOptions.options

            val startP = options.start.value.also { cropToImageCordMatrix.mapPoints(it) }
            val endP = options.end.value.also { cropToImageCordMatrix.mapPoints(it) }

            val dx = endP[0] * imageAspect - startP[0] * imageAspect
            val dy = endP[1].toDouble() - startP[1]

            val degrees = Math.toDegrees(Math.atan2(dy, dx))

            // The radius is the start-to-end length, at least 0.01; dx 0.3 and dy 0.4 give 0.5,
            // and the gradient radius is added for the outer edge.
            val distance = sqrt(dx * dx + dy * dy).coerceAtLeast(0.01)
            val effectiveDistance = distance + options.gradientRadius.toFloat()

            val settings = settingsList[FocusSettings::class]

            settings.focusMode = FocusSettings.MODE.RADIAL
            settings.intensity = options.blurRadius.toFloat() * 20

            settings.setFocusPosition(
                    startP[0].toDouble(),
                    startP[1].toDouble(),
                    degrees.toFloat(),
                    distance * cropScaleValue,
                    effectiveDistance * cropScaleValue)
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
    }

    /**
     * Places a linear focus at the mapped start point, turned 90° from the start-to-end direction.
     */
    private fun parseLinearFocus(focusOptions: PESDKFileLinearFocus) {
        try {
            val options = focusOptions.options

            val startP = options.start.value.also { cropToImageCordMatrix.mapPoints(it) }
            val endP = options.end.value.also { cropToImageCordMatrix.mapPoints(it) }

            val dx = endP[0] * imageAspect - startP[0] * imageAspect
            val dy = endP[1].toDouble() - startP[1]
            // For dx 0 and dy 0.2, atan2 gives 90°, so the focus angle becomes 180°.
            val degrees = (Math.toDegrees(Math.atan2(dy, dx)) + 90).toFloat()
            val distance = Math.sqrt(dx * dx + dy * dy)


            // The inner edge is half the start-to-end length, so a length of 0.2 gives 0.1; the
            // full length is the outer edge.
            val innerRadius = distance / 2f


            val settings = settingsList[FocusSettings::class]

            settings.focusMode = FocusSettings.MODE.LINEAR
            settings.intensity = ((options.blurRadius * 20f) * cropScaleValue).toFloat()

            settings.setFocusPosition(
                    startP[0].toDouble(),
                    startP[1].toDouble(),
                    degrees,
                    innerRadius * cropScaleValue,
                    distance * cropScaleValue)
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
    }

    /**
     * Gaussian focus has no position, so only the mode and the blur intensity (radius × 20) are
     * set.
     */
    private fun parseGaussianFocus(focusOptions: PESDKFileGaussianFocus) {
        try {
            val options = focusOptions.options

            val settings = settingsList[FocusSettings::class]
            settings.focusMode = FocusSettings.MODE.GAUSSIAN
            settings.intensity = options.blurRadius.toFloat() * 20
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
    }

    /**
     * Writes into the shared OverlaySettings; intensity and blend mode are set before the asset
     * lookup, so they stay set even when a missing overlay asset drops the sprite.
     */
    private fun readOverlaySprite(sprite: PESDKFileOverlaySprite): AbsLayerSettings? {
        return try {
            val options = sprite.options ?: return null

            val settings = settingsList[OverlaySettings::class]

            settings.intensity = options.intensity

            // The blend mode is looked up by the string form of the stored value; if none matches,
            // the current blend mode is kept.
            config.getAssetMap(BlendModeAsset::class)[options.blendMode.toString(), semVersion]?.let {
                settings.blendMode = it.blendMode
            }

            val assetsMap = config.getAssetMap(OverlayAsset::class)
            val asset = (assetsMap[options.identifier, semVersion] ?: return null)
            settings.overlayAsset = asset
            settings
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
            null
        }
    }


    /**
     * Appends every path in the sprite as paint chunks on the shared brush painting, keeping
     * chunks already there.
     */
    private fun readBrushSprite(sprite: PESDKFileBrushSprite): BrushSettings? {
        return try {
            val options = sprite.options ?: return null

            val settings = settingsList[BrushSettings::class]
            val brushModel = settings.painting
            val paintings = brushModel.paintChunks

            // The chunk list is locked while the new chunks are added and unlocked once all paths
            // are in.
            paintings.lock()


            for (path in options.paths) {

                // Points are flattened to x, y pairs, so a path of three points becomes six
                // floats.
                val positionArray = FloatArray(path.points.size * 2)
                var i = 0

                for (point in path.points) {
                    positionArray[i++] = point.x.toFloat()
                    positionArray[i++] = point.y.toFloat()
                }


                // Every point is mapped in place from crop-relative to image-relative coordinates.
                cropToImageCordMatrix.mapPoints(positionArray)

                // Brush size is multiplied by cropScaleValue and halved; hardness and colour are
                // copied as stored.
                val paintBrush = path.brush.run {
                    Brush(
                            size * cropScaleValue * 0.5,
                            hardness,
                            color.rgba.value)
                }

                paintings.add(
                        PaintChunk(paintBrush, positionArray))

            }


            paintings.unlock()

            settings
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
            null
        }
    }


}
