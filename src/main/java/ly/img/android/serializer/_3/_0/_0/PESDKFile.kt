/*
 * The top of the file model: version, meta, image, operations and asset library. FileMapper reads
 * and writes each of these through its fields and leaves nulls out.
 */
package ly.img.android.serializer._3._0._0

import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.model.config.SemVersion
import ly.img.android.serializer._3.type.IMGLYJsonDate
import ly.img.android.serializer._3.type.IMGLYJsonSemVersion

/**
 * The file model. Each class is filled field by field by
 * [ly.img.android.serializer._3.type.FileMapper], so every field needs a default.
 */
class PESDKFile {
    /**
     * FileMapper writes this as its string form and reads it back from three dot-separated ints.
     */
    var version: SemVersion = IMGLYJsonSemVersion(3, 8, 0)
    var meta: PESDKFileMeta? = null
    var image: PESDKFileImage? = null
    var operations = arrayOf<PESDKFileOperation>()
    var assetLibrary: PESDKFileAssetLibrary? = null

    /** The first operation of that class, or null. */
    fun <T : PESDKFileOperation> getOperation(type: KClass<T>) =
        operations.filterIsInstance(type.java).firstOrNull()
}

class PESDKFileMeta {
    var platform = Platform.ANDROID
    var version = ""
    var createdAt: IMGLYJsonDate? = null

    enum class Platform { ANDROID, IOS }
}

class PESDKFileImage {
    var type = ""
    var width = 0
    var height = 0
    var data: String? = null
}

class PESDKFileAssetLibrary {
    var assets: PESDKFileAssets? = null
}

class PESDKFileAssets {
    var stickers = arrayOf<PESDKFileStickerAsset>()
}

class PESDKFileStickerAsset {
    var identifier = ""
    var raster: PESDKFileAssetData? = null
}

/**
 * Every parameter has a default, so Kotlin also makes the constructor without arguments that
 * FileMapper calls.
 */
class PESDKFileAssetData(var mimeType: String = "", var data: String = "")
