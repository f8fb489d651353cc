/*
 * The personal sticker list; adding appends, so the same item can appear twice.
 */
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.ui.panels.item.ImageStickerItem

class UiConfigSticker {
    val personalStickerList = ArrayList<ImageStickerItem>()

    fun addToPersonalStickerList(item: ImageStickerItem) {
        personalStickerList.add(item)
    }
}
