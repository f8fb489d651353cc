/*
 * Turns the editor's current SettingsList into a versioned serializer document and writes it as
 * JSON to a stream, writer, file, string or byte array. Every public write builds a fresh
 * PESDKFile. loadImageInfo first reads the source size and crop state into fields: image rect,
 * aspect, crop rotation, crop scale, flip and an image-to-crop matrix. Each write* method then
 * turns one settings object into an operation, and its coordinates, rotations and sizes go through
 * that shared crop state. Sticker layers can add embedded assets to a map, and the asset library
 * is built from that map after the layers are written. Code whose settings classes are absent from
 * the build throws NoClassDefFoundError, which is caught so that those operations are left out.
 */
package ly.img.android.serializer._3

import android.graphics.Color
import android.support.annotation.WorkerThread

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.Writer

import kotlin.math.roundToInt

import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.AbsStaticLayerReferance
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
import ly.img.android.pesdk.utils.FloatPointList
import ly.img.android.serializer._3._0._0.PESDKFile
import ly.img.android.serializer._3._0._0.PESDKFileAdjustments
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOperation
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOptions
import ly.img.android.serializer._3._0._0.PESDKFileAssetData
import ly.img.android.serializer._3._0._0.PESDKFileAssetLibrary
import ly.img.android.serializer._3._0._0.PESDKFileAssets
import ly.img.android.serializer._3._0._0.PESDKFileBrushFace
import ly.img.android.serializer._3._0._0.PESDKFileBrushOptions
import ly.img.android.serializer._3._0._0.PESDKFileBrushSprite
import ly.img.android.serializer._3._0._0.PESDKFileDimensions
import ly.img.android.serializer._3._0._0.PESDKFileFilterOperation
import ly.img.android.serializer._3._0._0.PESDKFileFocusOperation
import ly.img.android.serializer._3._0._0.PESDKFileFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileFrameSprite
import ly.img.android.serializer._3._0._0.PESDKFileFrameSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocus
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileImage
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocus
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileMeta
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocus
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileOperation
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOperation
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySprite
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFilePath
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocus
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileSprite
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOperation
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileStickerAsset
import ly.img.android.serializer._3._0._0.PESDKFileStickerSprite
import ly.img.android.serializer._3._0._0.PESDKFileStickerSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileSuperColor
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileTextSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileTransformOperation
import ly.img.android.serializer._3._0._0.PESDKFileTrimOperation
import ly.img.android.serializer._3._0._0.PESDKFileVector
import ly.img.android.serializer._3.type.FileMapper
import ly.img.android.serializer._3.type.IMGLYJsonDate
import ly.img.android.serializer._3.type.IMGLYJsonSemVersion
import ly.img.android.serializer._3.type.IMGLYJsonWriter

/**
 * Keeps per-write state in its private fields. Every write must go through createFile, which fills
 * that state before any write* method reads it.
 */
class IMGLYFileWriter(private val settingsList: SettingsList) {

    @WorkerThread
    @Throws(IOException::class)
    fun writeJson(outputStream: OutputStream?) {
        // The whole document is built before the stream is checked. A null stream therefore still
        // runs the full collection and then ends in IOException.
        val map = createHashMap()
        if (outputStream != null) {
            IMGLYJsonWriter.writerJson(map, outputStream)
        } else {
            throw IOException("outputStream is null")
        }
    }

    /**
     * Each overload builds the same document through createHashMap; only the target differs, and
     * IMGLYJsonWriter does the encoding.
     */
    @WorkerThread
    fun writeJson(writer: Writer) {
        IMGLYJsonWriter.writerJson(createHashMap(), writer)
    }

    @WorkerThread
    fun writeJson(file: File) {
        IMGLYJsonWriter.writerJson(createHashMap(), file)
    }

    @WorkerThread
    fun writeJsonAsString(): String {
        return IMGLYJsonWriter.writerJsonAsString(createHashMap())
    }

    @WorkerThread
    fun writeJsonAsBytes(): ByteArray {
        return IMGLYJsonWriter.writerJsonAsByteArray(createHashMap())
    }

    private fun createHashMap(): Map<String, Any> {
        val file = createFile()
        // FileMapper turns the typed PESDKFile tree into the string-keyed map that IMGLYJsonWriter
        // encodes.
        return FileMapper.writeFrom(file)
    }

    private fun createFile(): PESDKFile {
        // Must run first. It sets imageRect, imageAspect, the crop fields and
        // imageToCropCordMatrix, which every write* method below reads, and it returns the source
        // MIME type or "video".
        val imageType = loadImageInfo()
        val fileImage = PESDKFileImage()

        // Width and height are the source pixel size rounded to whole numbers, so 1999.6 becomes
        // 2000.
        fileImage.width = imageRect.width().roundToInt()
        fileImage.height = imageRect.height().roundToInt()
        fileImage.type = imageType

        val file = PESDKFile()
        // The format version and the meta version string are fixed constants, written into every
        // document.
        file.version = IMGLYJsonSemVersion(3, 8, 0)
        file.image = fileImage

        file.meta = PESDKFileMeta().also {
            it.platform = PESDKFileMeta.Platform.ANDROID
            it.version = "8.1.2"
            it.createdAt = IMGLYJsonDate()
        }

        // Operations appear in the document in this call order. addNullSafe drops every writer
        // that returns null, so a feature that is off or at its defaults leaves no entry.
        // writeTransformation and writeOrientation never return null, so every document has at
        // least those two operations.
        file.operations = PESDKFileOperationsList()
                .addNullSafe(writeTransformation())
                .addNullSafe(writeOrientation())
                .addNullSafe(writeFilter())
                .addNullSafe(writeAdjustments())
                .addNullSafe(writeFocus())
                .addNullSafe(writeLayer())
                .addNullSafe(writeTrim())
                .toTypedArray()

        // Must run after writeLayer, because writeStickerSprite fills pesdkStickerAssets while the
        // layers are walked.
        file.assetLibrary = writeAssetLibrary()
        // imageRect came from MultiRect.obtain in loadImageInfo and is recycled here. It must not
        // be read again until the next loadImageInfo.
        imageRect.recycle()
        return file
    }

    /**
     * Writes the crop as relative start and end corners, the offset rotation in radians and, for
     * fixed-size aspect configs, the target crop size.
     */
    private fun writeTransformation(): PESDKFileOperation {
        val settings = settingsList[TransformSettings::class]
        val imageRectRounded = imageRect.obtainRounded()
        var relativeCropRect = settings.getRelativeCropRectInLimits(imageRectRounded)
        val aspect = imageRect.calculateAspect()

        // For an orientation of 90 or 270 degrees, the crop box is rebuilt around the same center
        // with its half extents swapped and rescaled by the aspect. Example with aspect 2 and a
        // crop of left 0.2, top 0.1, right 0.6, bottom 0.5: ww = 0.4, hh = 0.1 and the center is
        // (0.4, 0.3), which gives left 0.3, top -0.1, right 0.5, bottom 0.7.
        if (settings.orientationRotation % 180 != 0) {
            val ww = (relativeCropRect.right() - relativeCropRect.left()) / 2.0 * aspect
            val hh = (relativeCropRect.bottom() - relativeCropRect.top()) / 2.0 / aspect
            val cx = (relativeCropRect.right() + relativeCropRect.left()) / 2.0
            val cy = (relativeCropRect.bottom() + relativeCropRect.top()) / 2.0
            relativeCropRect = RelativeRectFast(cx - hh, cy - ww, cx + hh, cy + ww, aspect)
        }

        // A negative offset gets one turn of 360 added before the radian conversion, so -90
        // becomes 270 and then about 4.712 radians.
        var rotation = settings.orientationOffsetRotation
        if (rotation < 0) {
            rotation += 360
        }

        val aspectConfig = settings.aspectConfig

        return PESDKFileTransformOperation().also {
            it.options.start = PESDKFileVector(relativeCropRect.left(), relativeCropRect.top())
            it.options.end = PESDKFileVector(relativeCropRect.right(), relativeCropRect.bottom())
            // takeIf leaves dimensions null unless the aspect config has a fixed size, so a free
            // crop writes no dimensions.
            it.options.dimensions = PESDKFileDimensions(
                    aspectConfig.cropWidth,
                    aspectConfig.cropHeight
            ).takeIf { aspectConfig.isHasFixedSize }
            it.options.rotation = Math.toRadians(rotation.toDouble())
        }
    }

    private fun writeOrientation(): PESDKFileOperation {
        val settings = settingsList[TransformSettings::class]
        return PESDKFileOrientationOperation().also {
            // This operation is written on every export, even with no rotation and no flip,
            // because this writer has no null path.
            it.options.rotation = settings.orientationRotation
            it.options.flipHorizontally = settings.isHorizontalFlipped
        }
    }

    private fun writeFilter(): PESDKFileOperation? {
        // skipIfNotExists is inline, so the returns inside its block leave writeFilter directly.
        // The final return null is reached only when the block throws NoClassDefFoundError.
        skipIfNotExists {
            val settings = settingsList[FilterSettings::class]
            // The "imgly_filter_none" id stands for no filter, and returning null leaves the
            // filter operation out.
            if (settings.filter.id == "imgly_filter_none") {
                return null
            }
            return PESDKFileFilterOperation().also {
                it.options.identifier = settings.filter.id
                it.options.intensity = settings.intensity
            }
        }
        return null
    }

    private fun writeAdjustments(): PESDKFileOperation? {
        skipIfNotExists {
            val settings = settingsList[ColorAdjustmentSettings::class]
            // When every value is at its default, no adjustments operation is written and the
            // method falls through to its final return null.
            if (settings.hasNonDefaults()) {
                return PESDKFileAdjustmentsOperation().also {
                    val options = PESDKFileAdjustmentsOptions()

                    // Gamma is stored around 1. Above 1 the excess is written as is, and below 1
                    // it is doubled, so 1.5 becomes 0.5 and 0.75 becomes -0.5.
                    options.gamma = (
                        if (settings.gamma - 1.0f > 0f) settings.gamma - 1.0f
                        else (settings.gamma - 1.0f) / .5f
                    )
                    options.whites = settings.whites
                    options.blacks = settings.blacks
                    options.clarity = settings.clarity
                    // Shadows are always halved. Contrast is halved only when positive, so 0.6
                    // becomes 0.3 while -0.4 stays -0.4. The other values are copied unchanged.
                    options.shadows = settings.shadow / 2f
                    options.contrast = if (settings.contrast > 0f) settings.contrast / 2f else settings.contrast
                    options.exposure = settings.exposure
                    options.highlights = settings.highlight
                    options.saturation = settings.saturation
                    options.brightness = settings.brightness
                    options.temperature = settings.temperature
                    options.sharpness = settings.sharpness

                    it.options = options
                }
            }
        }
        return null
    }

    private fun writeFocus(): PESDKFileOperation? {
        skipIfNotExists {
            // Without the FOCUS feature, FocusSettings is never read and no focus operation is
            // written.
            if (settingsList.hasFeature(Feature.FOCUS)) {
                val settings = settingsList[FocusSettings::class]

                // Each mode writer converts the focus center and radii into crop coordinates.
                // NONE, or a writer whose classes are missing, yields null and so no focus
                // operation.
                val focusOptions = when (settings.focusMode) {
                    FocusSettings.MODE.LINEAR -> writeLinearFocus(settings)
                    FocusSettings.MODE.RADIAL -> writeRadialFocus(settings)
                    FocusSettings.MODE.MIRRORED -> writeMirroredFocus(settings)
                    FocusSettings.MODE.GAUSSIAN -> writeGaussianFocus(settings)
                    FocusSettings.MODE.NONE -> null
                }

                if (focusOptions != null) {
                    return PESDKFileFocusOperation().also {
                        it.options = focusOptions
                    }
                }
            }
        }
        return null
    }

    /**
     * Because this function is inline, a return inside block leaves the calling write* method, and
     * return@forEach inside it continues the caller's loop. Every caller here ignores this
     * helper's result. They rely on those non-local returns and end with their own return null,
     * which covers a block that finishes without returning or that throws.
     */
    private inline fun <T> skipIfNotExists(block: () -> T): T? {
        try {
            return block()
        } catch (e: NoClassDefFoundError) {
            // The classes are not in the build, so using them throws this error: the block is
            // skipped.
            return null
        }
    }

    /**
     * Collects one sprite per recognized layer, in layer list order, into a single sprite
     * operation. The operation is returned even when no layer matched, and then its sprite options
     * are empty.
     */
    private fun writeLayer(): PESDKFileOperation? {
        skipIfNotExists {
            val layerSprites = PESDKFileSpriteOptions()
            // The read lock is held while the layer list is iterated and released after the loop,
            // also when a layer fails to write.
            settingsList[LayerListSettings::class].also { layerListSettings ->
                layerListSettings.acquireLayerReadLock()
                try { layerListSettings.layerSettingsList.forEach {
                    // A static layer reference is resolved to its settings through getStatic. If
                    // the layer is not a reference, or resolving throws NoClassDefFoundError, the
                    // layer object itself is used.
                    var settings: AbsLayerSettings? = null
                    try {
                        settings = if (it is AbsStaticLayerReferance<*>) {
                            it.getStatic(settingsList)
                        } else {
                            null
                        }
                    } catch (e: NoClassDefFoundError) {
                    }
                    if (settings == null) {
                        settings = it
                    }

                    // Each type test sits in its own skipIfNotExists, so a class missing from the
                    // build skips only its own test. The first match adds its sprite and
                    // return@forEach moves on to the next layer. A layer that matches no type adds
                    // nothing.
                    skipIfNotExists {
                        if (settings is TextLayerSettings) {
                            layerSprites.addSprite(
                                    writeTextSprite(settings)
                            )
                            return@forEach
                        }
                    }
                    skipIfNotExists {
                        if (settings is TextDesignLayerSettings) {
                            layerSprites.addSprite(
                                    writeTextDesignSprite(settings)
                            )
                            return@forEach
                        }
                    }
                    skipIfNotExists {
                        if (settings is ImageStickerLayerSettings) {
                            layerSprites.addSprite(
                                    writeStickerSprite(settings)
                            )
                            return@forEach
                        }
                    }
                    skipIfNotExists {
                        if (settings is FrameSettings) {
                            layerSprites.addSprite(
                                    writeFrameSprite(settings)
                            )
                            return@forEach
                        }
                    }
                    skipIfNotExists {
                        if (settings is OverlaySettings) {
                            layerSprites.addSprite(
                                    writeOverlaySprite(settings)
                            )
                            return@forEach
                        }
                    }
                    skipIfNotExists {
                        if (settings is BrushSettings) {
                            layerSprites.addSprite(
                                    writeBrushSprite(settings)
                            )
                            return@forEach
                        }
                    }
                } } finally {
                    layerListSettings.releaseLayerReadLock()
                }
            }
            return PESDKFileSpriteOperation().also {
                it.options = layerSprites
            }
        }
        return null
    }

    private fun writeTrim(): PESDKFileOperation? {
        skipIfNotExists {
            // Trim settings at their defaults yield no trim operation.
            val settings = settingsList[TrimSettings::class]
            if (!settings.hasNonDefaults()) {
                return null
            }

            // Example: a start of 0 and an end of -1 give startTime 0.0 and endTime null, and the
            // operation is still written.
            return PESDKFileTrimOperation().also {
                val options = it.options
                // A start below 0, or an end of -1 or less, becomes null. The takeIf below drops
                // the operation only when both are null.
                options.startTime = settings.startTimeInNanoseconds.toDouble().takeIf { it >= 0 }
                options.endTime = settings.endTimeInNanoseconds.toDouble().takeIf { it > -1 }
            }.takeIf {
                val options = it.options
                options.startTime != null || options.endTime != null
            }
        }
        return null
    }

    private fun writeGaussianFocus(focusSettings: FocusSettings): PESDKFileFocusOptions? {
        skipIfNotExists {
            return PESDKFileGaussianFocus().also {
                val options = PESDKFileGaussianFocusOptions()
                // The blur radius is intensity divided by 20, scaled by cropScaleValue so that it
                // is measured against the crop. Intensity 0.4 with scale 1.25 gives 0.025.
                options.blurRadius = (focusSettings.intensity / 20) * cropScaleValue
                it.options = options
            }
        }
        return null
    }

    private fun writeRadialFocus(focusSettings: FocusSettings): PESDKFileFocusOptions? {
        skipIfNotExists {
            return PESDKFileRadialFocus().also {
                // The focus x is multiplied by imageAspect so that the rotation below works in a
                // space with equal units on both axes. After rotating, only the x coordinates are
                // divided back, because y was never scaled.
                val p = floatArrayOf(
                        (focusSettings.focusX * imageAspect).toFloat(),
                        focusSettings.focusY.toFloat()
                )
                val ir = focusSettings.focusInnerRadius.toFloat()
                // Start is the center and end is a point one inner radius to its right, both
                // turned by focusAngle around the center. Example with aspect 2, center (0.5,
                // 0.5), radius 0.1 and angle 0: p = (1.0, 0.5), points = (1.0, 0.5, 1.1, 0.5), and
                // after dividing x they are (0.5, 0.5, 0.55, 0.5).
                val points = floatArrayOf(
                        p[0],
                        p[1],
                        p[0] + ir,
                        p[1]
                )
                // The matrix taken by obtain is recycled right after mapping the points. The
                // shared imageToCropCordMatrix is left untouched.
                Transformation.obtain().also { rotMat ->
                    rotMat.setRotate(focusSettings.focusAngle, p[0], p[1])
                    rotMat.mapPoints(points)
                    rotMat.recycle()
                }

                points[0] = points[0] / imageAspect.toFloat()
                points[2] = points[2] / imageAspect.toFloat()

                // Moves both points from image-relative into crop-relative coordinates, which
                // takes in the crop rotation and flip.
                imageToCropCordMatrix.mapPoints(points)

                val options = PESDKFileRadialFocusOptions()
                options.start = PESDKFileVector(points[0], points[1])
                options.end = PESDKFileVector(points[2], points[3])
                options.blurRadius = (focusSettings.intensity / 20f) * cropScaleValue
                // The gradient radius is the band between the outer and inner radius, for example
                // 0.3 - 0.1 = 0.2. It is not scaled by cropScaleValue.
                options.gradientRadius = focusSettings.focusOuterRadius - focusSettings.focusInnerRadius

                it.options = options
            }
        }
        return null
    }

    private fun writeMirroredFocus(focusSettings: FocusSettings): PESDKFileFocusOptions? {
        skipIfNotExists {
            return PESDKFileMirroredFocus().also {
                val p = floatArrayOf(
                        (focusSettings.focusX * imageAspect).toFloat(),
                        focusSettings.focusY.toFloat()
                )
                val ir = focusSettings.focusInnerRadius.toFloat()
                // The two points sit one inner radius left and right of the center, so after
                // rotation they lie on the line through the center at focusAngle.
                val points = floatArrayOf(
                        p[0] - ir,
                        p[1],
                        p[0] + ir,
                        p[1]
                )
                Transformation.obtain().also { rotMat ->
                    rotMat.setRotate(focusSettings.focusAngle, p[0], p[1])
                    rotMat.mapPoints(points)
                    rotMat.recycle()
                }

                points[0] = points[0] / imageAspect.toFloat()
                points[2] = points[2] / imageAspect.toFloat()

                imageToCropCordMatrix.mapPoints(points)

                it.options = PESDKFileMirroredFocusOptions().also { options ->
                    options.start = PESDKFileVector(points[0], points[1])
                    options.end = PESDKFileVector(points[2], points[3])

                    // Size and gradient size are scaled by cropScaleValue, while blurRadius here
                    // is intensity / 20 without crop scaling.
                    options.size = ir.toDouble() * cropScaleValue
                    options.blurRadius = focusSettings.intensity / 20f
                    options.gradientSize = (focusSettings.focusOuterRadius - ir.toDouble()) * cropScaleValue
                }
            }
        }
        return null
    }

    private fun writeLinearFocus(focusSettings: FocusSettings): PESDKFileFocusOptions? {
        skipIfNotExists {
            return PESDKFileLinearFocus().also {
                val p = floatArrayOf(
                        (focusSettings.focusX * imageAspect).toFloat(),
                        focusSettings.focusY.toFloat()
                )
                val ir = focusSettings.focusInnerRadius.toFloat()
                // The second point is one inner radius from the center toward smaller y. With
                // angle 0 the segment is vertical; a nonzero angle turns it around the center.
                val points = floatArrayOf(
                        p[0],
                        p[1],
                        p[0],
                        p[1] - ir
                )
                Transformation.obtain().also { rotMat ->
                    rotMat.setRotate(focusSettings.focusAngle, p[0], p[1])
                    rotMat.mapPoints(points)
                    rotMat.recycle()
                }

                points[0] = points[0] / imageAspect.toFloat()
                points[2] = points[2] / imageAspect.toFloat()

                imageToCropCordMatrix.mapPoints(points)

                it.options = PESDKFileLinearFocusOptions().also { options ->
                    options.start = PESDKFileVector(points[0], points[1])
                    options.end = PESDKFileVector(points[2], points[3])
                    // The blur radius is intensity / 20 as a Double, without crop scaling.
                    options.blurRadius = focusSettings.intensity.toDouble() / 20f
                }
            }
        }
        return null
    }

    private fun writeTextSprite(settings: TextLayerSettings): PESDKFileSprite? {
        skipIfNotExists {
            val config = settings.stickerConfig

            val p = floatArrayOf(
                    settings.stickerX.toFloat(),
                    settings.stickerY.toFloat()
            )
            // The position is mapped into crop coordinates before the feature check. Without the
            // TEXT feature the method ends in return null.
            imageToCropCordMatrix.mapPoints(p)
            if (settingsList.hasFeature(Feature.TEXT)) {
                return PESDKFileTextSprite().also {
                    it.options = PESDKFileTextSpriteOptions().also { options ->
                        options.text = config.text
                        options.color = PESDKFileSuperColor(config.color)
                        options.backgroundColor = PESDKFileSuperColor(config.backgroundColor)
                        options.fontIdentifier = config.font.id
                        options.rotation = toCropRadians(settings.stickerRotation)
                        // Font size and maximum width are multiplied by cropScaleValue so that
                        // they are measured against the crop. For example, 0.05 with scale 1.25
                        // becomes 0.0625.
                        options.fontSize = settings.stickerTextSize * cropScaleValue
                        options.maxWidth = settings.stickerWidth * cropScaleValue
                        options.position = PESDKFileVector(p)
                        // With xor, a flipped layer on a flipped crop is written unflipped, and an
                        // unflipped layer on a flipped crop is written flipped.
                        options.flipHorizontally = settings.isHorizontalFlipped xor cropIsHorizontalFlipped
                        options.alignment = PESDKFileTextSpriteOptions.Alignment.fromValue(config.align)
                    }
                }
            }
        }
        return null
    }

    private fun writeTextDesignSprite(settings: TextDesignLayerSettings): PESDKFileSprite? {
        skipIfNotExists {
            val config = settings.stickerConfig

            val p = floatArrayOf(
                    settings.stickerX.toFloat(),
                    settings.stickerY.toFloat()
            )
            imageToCropCordMatrix.mapPoints(p)
            if (settingsList.hasFeature(Feature.TEXT_DESIGN)) {
                return PESDKFileTextDesignSprite().also {
                    it.options = PESDKFileTextDesignSpriteOptions().also { options ->
                        options.text = settings.text
                        options.seed = settings.seed
                        options.color = PESDKFileSuperColor(settings.color)
                        // The padding is copied unscaled, while the width below is multiplied by
                        // cropScaleValue.
                        options.padding = settings.paddingRelativeToImageSmallerSide
                        options.position = PESDKFileVector(p)
                        options.rotation = toCropRadians(settings.stickerRotation)
                        options.inverted = settings.isInverted
                        options.width = settings.relativeWidth * cropScaleValue
                        options.identifier = config.id
                        options.flipHorizontally = settings.isHorizontalFlipped xor cropIsHorizontalFlipped
                    }
                }
            }
        }
        return null
    }

    /**
     * Converts a layer rotation in degrees into crop-relative radians. The angle is mirrored when
     * the crop is flipped, cropRotationValue is added (it was already negated for a flipped crop
     * in loadImageInfo), and 360 is added before reducing modulo 360. Example: 30 degrees with
     * cropRotationValue -90 and no flip gives 360 + (30 - 90) = 300, about 5.236 radians.
     */
    private fun toCropRadians(deg: Float): Double {
        return Math.toRadians(
                (360f +
                        ((if (cropIsHorizontalFlipped) -deg else deg) +
                                cropRotationValue)).toDouble() %
                        360.0
        )
    }

    private fun writeStickerSprite(settings: ImageStickerLayerSettings): PESDKFileSprite? {
        // This if has no braces and guards only the skipIfNotExists call, so without the STICKER
        // feature the method goes straight to return null.
        if (settingsList.hasFeature(Feature.STICKER))
            skipIfNotExists {
                val config = settings.stickerConfig
                // Temporary stickers are embedded as their MIME type plus Base64 data under the
                // sticker id. A repeated id keeps the first entry, so each image is stored once
                // however many layers use it.
                if (config.isTemporary && config.id !in pesdkStickerAssets) {
                    val stickerSource = config.stickerSource
                    pesdkStickerAssets[config.id] = PESDKFileStickerAsset().also {
                        it.identifier = config.id
                        it.raster = PESDKFileAssetData(
                                stickerSource.imageFormat.mimeType,
                                stickerSource.asBase64
                        )
                    }
                }

                val p = floatArrayOf(
                        settings.stickerX.toFloat(),
                        settings.stickerY.toFloat()
                )
                imageToCropCordMatrix.mapPoints(p)

                // Colorized stickers take inkColor and all others take tintColor. A fully
                // transparent color writes no tint at all.
                val color = if (config.optionMode == ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER) {
                    settings.inkColor
                } else {
                    settings.tintColor
                }

                return PESDKFileStickerSprite().also {
                    it.options = PESDKFileStickerSpriteOptions().also { options ->
                        options.tintColor = when {
                            color != Color.TRANSPARENT ->
                                PESDKFileSuperColor(color)
                            else -> null
                        }
                        options.tintMode = settings.tintMode.id

                        // The relative width and height are scaled by cropScaleValue, so 0.2 by
                        // 0.1 with scale 1.25 becomes 0.25 by 0.125.
                        options.dimensions = PESDKFileDimensions(
                                settings.relativeWidth * cropScaleValue,
                                settings.relativeHeight * cropScaleValue
                        )

                        options.identifier = config.id
                        options.rotation = toCropRadians(settings.stickerRotation)
                        options.position = PESDKFileVector(p)
                        options.flipHorizontally = settings.isHorizontalFlipped xor cropIsHorizontalFlipped
                        options.flipVertically = false

                        options.alpha = settings.opacity

                        // Positive contrast is halved, as in writeAdjustments. takeIf drops the
                        // whole block when brightness, contrast and saturation are all exactly 0.
                        options.adjustments = PESDKFileAdjustments().apply {
                            brightness = settings.brightness
                            contrast = if (settings.contrast > 0)
                                settings.contrast / 2f
                            else settings.contrast
                            saturation = settings.saturation
                        }.takeIf {
                            settings.contrast != 0f || settings.brightness != 0f || settings.saturation != 0f
                        }
                    }
                }
            }
        return null
    }

    private fun writeBrushSprite(settings: BrushSettings): PESDKFileSprite? {
        if (settingsList.hasFeature(Feature.BRUSH)) {
            skipIfNotExists {
                // The paint chunks are locked while they are read. An empty painting is unlocked
                // and falls through to return null.
                val paintingChunks = settings.painting.paintChunks
                paintingChunks.lock()
                if (paintingChunks.size == 0) {
                    paintingChunks.unlock()
                } else {
                    val paths = mutableListOf<PESDKFilePath>()
                    // Each chunk's points are mapped into crop coordinates and then paired into
                    // vectors. The loop runs size / 2 times, so an odd trailing value would be
                    // dropped.
                    paintingChunks.forEach { chunk ->
                        val points = FloatPointList(chunk.points.createArray())
                                .mapPoints(imageToCropCordMatrix)
                                .createArray()
                        val actualPoints = mutableListOf<PESDKFileVector>()

                        var i = 0
                        repeat(points.size / 2) {
                            // Arguments are evaluated left to right, so the first i++ reads x and
                            // the second reads y.
                            actualPoints.add(PESDKFileVector(points[i++], points[i++]))
                        }


                        paths.add(PESDKFilePath().also { path ->
                            path.points = actualPoints.toTypedArray()

                            path.brush = PESDKFileBrushFace().also { brush ->
                                brush.size = chunk.brush.radius * 2f * cropScaleValue
                                brush.color = PESDKFileSuperColor(chunk.brush.color)
                                brush.hardness = chunk.brush.hardness
                            }
                        })
                    }
                    paintingChunks.unlock()

                    return PESDKFileBrushSprite().also {
                        it.options = PESDKFileBrushOptions().also { options ->
                            options.paths = paths.toTypedArray()
                        }
                    }
                }
            }
        }
        return null
    }

    private fun writeFrameSprite(settings: FrameSettings): PESDKFileSprite? {
        if (settingsList.hasFeature(Feature.FRAME)) {
            // Nothing to do here.
            if (settings.frameConfig.isNonFrame) {
                return null
            }
            skipIfNotExists {
                return PESDKFileFrameSprite().also {
                    it.options = PESDKFileFrameSpriteOptions().also { options ->
                        options.identifier = settings.frameConfig.id
                        options.size = settings.frameScale
                        options.alpha = settings.frameOpacity
                    }
                }
            }
        }
        return null
    }

    private fun writeOverlaySprite(settings: OverlaySettings): PESDKFileSprite? {
        // With the OVERLAY feature off, or the no-overlay backdrop asset selected, nothing is
        // written.
        if (settingsList.hasFeature(Feature.OVERLAY) && settings.overlayAsset != OverlayAsset.NONE_BACKDROP) {
            skipIfNotExists {
                return PESDKFileOverlaySprite().also {
                    it.options = PESDKFileOverlaySpriteOptions().also { options ->
                        options.identifier = settings.overlayAsset.id
                        // A blend mode id with no file counterpart throws NotImplementedError.
                        // skipIfNotExists does not catch it, so it propagates out of the whole
                        // write.
                        options.blendMode = PESDKFileOverlaySpriteOptions.BlendMode.forValue(settings.blendMode.id)
                                ?: throw NotImplementedError()
                        options.intensity = settings.intensity
                    }
                }
            }
        }
        return null
    }

    private fun writeAssetLibrary(): PESDKFileAssetLibrary? {
        // Returns null when no temporary sticker was collected, so the document then has no asset
        // library.
        if (pesdkStickerAssets.size >= 1) {
            skipIfNotExists {
                return PESDKFileAssetLibrary().also {
                    it.assets = PESDKFileAssets().also { assets ->
                        assets.stickers = pesdkStickerAssets.values.toTypedArray()
                    }
                }
            }
        }
        return null
    }

    @WorkerThread
    private fun loadImageInfo(): String {
        val loadState = settingsList[LoadState::class]
        // Source info is loaded before sourceSize and imageSource are read below.
        loadState.loadSourceInfo()

        // imageRect spans the full source in pixels. imageAspect, derived from it, scales x
        // coordinates everywhere else in this writer.
        imageRect = MultiRect.obtain(0, 0, loadState.sourceSize.width, loadState.sourceSize.height)
        imageAspect = imageRect.calculateAspect()

        val transformSettings = settingsList[TransformSettings::class]
        val imageRectRounded = imageRect.obtainRounded()
        val relativeCropRect = transformSettings.getRelativeCropRectInLimits(imageRectRounded)

        // The relative crop size times the image size gives the crop size in pixels.
        val absoluteCropWidth = relativeCropRect.width() * imageRect.width()
        val absoluteCropHeight = relativeCropRect.height() * imageRect.height()

        cropIsHorizontalFlipped = transformSettings.isHorizontalFlipped
        cropRotationValue = transformSettings.rotation
        // For a flipped crop the rotation is stored negated, and toCropRadians adds it in that
        // form.
        cropRotationValue = if (cropIsHorizontalFlipped) -cropRotationValue else cropRotationValue
        // The scale is an output side divided by the matching crop side, picked by the smaller
        // crop side. For 90 or 270 degree orientations the image width and height swap. Example:
        // an image of 1000 by 500 with a relative crop of 0.5 by 0.8 gives 500 by 400; the width
        // is not smaller, so the height path gives 500 / 400 = 1.25.
        cropScaleValue = if (absoluteCropWidth < absoluteCropHeight) {
            val outputWidth = if (transformSettings.orientationRotation % 180 == 0)
                imageRect.width() else imageRect.height()
            outputWidth / absoluteCropWidth
        } else {
            val outputHeight = if (transformSettings.orientationRotation % 180 == 0)
                imageRect.height() else imageRect.width()
            outputHeight / absoluteCropHeight
        }

        // The target corners are the unit square in top-left, top-right, bottom-right, bottom-left
        // order. For a flipped crop, left and right swap, so the matrix mirrors x.
        val dstCors = if (cropIsHorizontalFlipped) {
            floatArrayOf(
                    1f, 0f,
                    0f, 0f,
                    0f, 1f,
                    1f, 1f
            )
        } else {
            floatArrayOf(
                    0f, 0f,
                    1f, 0f,
                    1f, 1f,
                    0f, 1f
            )
        }

        // The crop corners are listed in the same order as dstCors, with x multiplied by
        // imageAspect so that the rotation below is undistorted.
        val srcCors = floatArrayOf(
                (relativeCropRect.left() * imageAspect).toFloat(), relativeCropRect.top().toFloat(),
                (relativeCropRect.right() * imageAspect).toFloat(), relativeCropRect.top().toFloat(),
                (relativeCropRect.right() * imageAspect).toFloat(), relativeCropRect.bottom().toFloat(),
                (relativeCropRect.left() * imageAspect).toFloat(), relativeCropRect.bottom().toFloat()
        )

        imageToCropCordMatrix.reset()
        // Turns the corners by the negated crop rotation around the crop center.
        imageToCropCordMatrix.setRotate(
                -transformSettings.rotation,
                (relativeCropRect.centerX() * imageAspect).toFloat(),
                relativeCropRect.centerY().toFloat()
        )

        imageToCropCordMatrix.mapPoints(srcCors)

        // Divides only the x values by the aspect to return the rotated corners to relative units.
        srcCors[0] = srcCors[0] / imageAspect.toFloat()
        srcCors[2] = srcCors[2] / imageAspect.toFloat()
        srcCors[4] = srcCors[4] / imageAspect.toFloat()
        srcCors[6] = srcCors[6] / imageAspect.toFloat()

        imageToCropCordMatrix.reset()
        // With four point pairs, each rotated crop corner maps onto its unit-square corner.
        // Afterwards, any image-relative point maps to coordinates in which the crop spans 0 to 1
        // on both axes.
        imageToCropCordMatrix.setPolyToPoly(
                srcCors, 0,
                dstCors, 0,
                4
        )

        val source = loadState.imageSource
        // Returns the MIME type of the image source, or "video" when there is no image source.
        return if (source != null) {
            source.imageFormat.mimeType
        } else {
            "video"
        }
    }

    /**
     * Set by loadImageInfo and recycled at the end of createFile, so it is only valid during one
     * createFile run.
     */
    private lateinit var imageRect: MultiRect
    private var imageAspect: Double = 0.0
    /**
     * The one matrix is reused across writes; loadImageInfo resets it and sets it again on each
     * run.
     */
    private val imageToCropCordMatrix = Transformation.permanent()
    private var cropRotationValue = 0F
    /**
     * The default of 1.0 is overwritten by loadImageInfo before any writer reads it.
     */
    private var cropScaleValue = 1.0
    private var cropIsHorizontalFlipped = false

    /**
     * Filled by writeStickerSprite keyed by sticker id and read by writeAssetLibrary.
     */
    private val pesdkStickerAssets: HashMap<String, PESDKFileStickerAsset> = HashMap()

    private class PESDKFileOperationsList : ArrayList<PESDKFileOperation>() {
        // Skips null operations and returns this list, so the calls in createFile can be chained
        // in document order.
        fun addNullSafe(pesdkFileOperation: PESDKFileOperation?): PESDKFileOperationsList {
            if (pesdkFileOperation != null) {
                super.add(pesdkFileOperation)
            }
            return this
        }
    }

}
