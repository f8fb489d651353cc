/*
 * Provides the date and version types for the JSON form. IMGLYJsonDate parses and prints ISO-8601
 * instants to the millisecond, and IMGLYJsonSemVersion is a SemVersion under its own type.
 */
package ly.img.android.serializer._3.type

import java.time.Instant
import java.util.Date
import ly.img.android.pesdk.backend.model.config.SemVersion

class IMGLYJsonSemVersion(major: Int, minor: Int, patch: Int) : SemVersion(major, minor, patch)

/** Now by default; [toString], its JSON form, is ISO-8601 UTC, e.g. "2024-05-01T12:00:00.123Z". */
class IMGLYJsonDate(time: Long = System.currentTimeMillis()) : Date(time) {
    /**
     * toEpochMilli keeps only whole milliseconds, so any finer digits in the string are lost.
     */
    constructor(iso: String) : this(Instant.parse(iso).toEpochMilli())

    /**
     * When the milliseconds are zero, Instant prints no fraction at all, so the text length
     * varies.
     */
    override fun toString() = toInstant().toString()
}
