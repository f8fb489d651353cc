/*
 * Holds the source URI and hands out other state models from the shared settings holder.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import kotlin.reflect.KClass

class LoadSettings(private val holder: SettingsHolderInterface) {
    var source: Uri? = null

    fun <T : Any> getStateModel(type: KClass<T>): T = holder[type]
}
