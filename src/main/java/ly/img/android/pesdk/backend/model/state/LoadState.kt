/*
 * Finds out what the loaded source is. It sets imageSource for an image, or null otherwise, and
 * sets sourceSize from the image or from the video metadata.
 */
package ly.img.android.pesdk.backend.model.state

import android.media.MediaMetadataRetriever
import android.util.Size
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import ly.img.android.pesdk.utils.ImageSource

class LoadState(private val holder: SettingsHolderInterface) {
    /**
     * Read this only after loadSourceInfo has run, or the read throws.
     */
    lateinit var sourceSize: Size
    var imageSource: ImageSource? = null

    /** Reads the size of [LoadSettings.source]: an image's own, else a video's from its metadata. */
    fun loadSourceInfo() {
        // LoadSettings.source must be set first; a null source throws here.
        val uri = holder[LoadSettings::class].source!!
        val image = ImageSource(uri).takeIf { it.isImage }
        imageSource = image
        sourceSize = image?.size ?: MediaMetadataRetriever().use {
            it.setDataSource(uri.path)
            // A missing metadata value counts as 0.
            fun read(key: Int) = it.extractMetadata(key)?.toInt() ?: 0
            Size(read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
        }
    }
}
