/*
 * Hands out one state object per class and tells which features are on.
 */
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.Feature
import kotlin.reflect.KClass

interface SettingsHolderInterface {
    operator fun <T : Any> get(type: KClass<T>): T
    fun hasFeature(feature: Feature): Boolean
}
