/*
 * Holds a nanosecond trim range and reports any change from defaults.
 */
package ly.img.android.pesdk.backend.model.state

class TrimSettings {
    var startTimeInNanoseconds = 0L
    /**
     * -1 counts as the unchanged end value.
     */
    var endTimeInNanoseconds = -1L

    fun hasNonDefaults() = startTimeInNanoseconds != 0L || endTimeInNanoseconds != -1L
}
