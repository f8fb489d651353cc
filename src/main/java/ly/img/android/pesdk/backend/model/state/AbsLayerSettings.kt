/*
 * The base of all layers, plus a layer kind that asks the settings holder for its single instance
 * of a given class.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import kotlin.reflect.KClass

abstract class AbsLayerSettings

/** A layer that stands for the one instance of [type] the settings holder keeps. */
abstract class AbsStaticLayerReferance<T : AbsLayerSettings>(private val type: KClass<T>) : AbsLayerSettings() {
    fun getStatic(settingsList: SettingsHolderInterface): T = settingsList[type]
}
