/*
 * The edit steps of the file model. Each step keeps its values in one options object, and
 * FileMapper picks the step's class from its type tag. Nullable values are left out while null.
 */
package ly.img.android.serializer._3._0._0

/** An edit step; its JSON is {"type": tag, "options": {..}}. */
abstract class PESDKFileOperation

class PESDKFileTransformOperation : PESDKFileOperation() {
    var options = PESDKFileTransformOptions()
}

class PESDKFileTransformOptions {
    var start = PESDKFileVector()
    /**
     * Start (0, 0) and end (1, 1) span the whole image.
     */
    var end = PESDKFileVector(1.0, 1.0)
    /** In radians. */
    var rotation: Double? = null
    var dimensions: PESDKFileDimensions? = null
    var identifier: String? = null
}

class PESDKFileOrientationOperation : PESDKFileOperation() {
    var options = PESDKFileOrientationOptions()
}

class PESDKFileOrientationOptions {
    var rotation = 0
    var flipHorizontally = false
    var flipVertically = false
}

class PESDKFileFilterOperation : PESDKFileOperation() {
    var options = PESDKFileFilterOptions()
}

class PESDKFileFilterOptions {
    var identifier = ""
    /**
     * Full intensity by default, which is used when the key is missing.
     */
    var intensity = 1f
}

class PESDKFileAdjustmentsOperation : PESDKFileOperation() {
    var options = PESDKFileAdjustmentsOptions()
}

/** Only the values that are set are written. */
class PESDKFileAdjustmentsOptions {
    var gamma: Float? = null
    var whites: Float? = null
    var blacks: Float? = null
    var temperature: Float? = null
    var clarity: Float? = null
    var shadows: Float? = null
    var contrast: Float? = null
    var exposure: Float? = null
    var highlights: Float? = null
    var saturation: Float? = null
    var brightness: Float? = null
    var sharpness: Float? = null
}

class PESDKFileFocusOperation : PESDKFileOperation() {
    /**
     * This field is typed as the focus base, so reading it needs a type tag that names a focus
     * kind.
     */
    var options = PESDKFileFocusOptions()
}

class PESDKFileSpriteOperation : PESDKFileOperation() {
    var options = PESDKFileSpriteOptions()
}

class PESDKFileSpriteOptions {
    var sprites = arrayOf<PESDKFileSprite>()

    /**
     * A null sprite is skipped; each add builds a new, longer array.
     */
    fun addSprite(sprite: PESDKFileSprite?) {
        sprite?.let { sprites += it }
    }
}

class PESDKFileTrimOperation : PESDKFileOperation() {
    var options = PESDKFileTrimOptions()
}

/** In nanoseconds. */
class PESDKFileTrimOptions {
    /**
     * Both times are left out of the file while null.
     */
    var startTime: Double? = null
    var endTime: Double? = null
}
