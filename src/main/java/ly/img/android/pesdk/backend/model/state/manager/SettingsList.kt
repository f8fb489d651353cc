/*
 * Makes each settings object by reflection on first request and keeps it. Requests are
 * synchronized, so only one instance per class is made.
 */
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.Feature
import kotlin.reflect.KClass

/**
 * Keeps one instance per settings class, made on first use. A class whose constructor takes a
 * [SettingsHolderInterface] gets this list.
 */
class SettingsList(vararg features: Feature) : SettingsHolderInterface {
    private val features = features.toSet()
    private val instances = HashMap<KClass<*>, Any>()

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> get(type: KClass<T>): T = instances.getOrPut(type) {
        try {
            // Only a public constructor that takes exactly this interface matches. If there is
            // neither such a constructor nor a public one without arguments, the exception
            // escapes.
            type.java.getConstructor(SettingsHolderInterface::class.java).newInstance(this)
        } catch (e: NoSuchMethodException) {
            type.java.getConstructor().newInstance()
        }
    } as T

    override fun hasFeature(feature: Feature) = feature in features
}
