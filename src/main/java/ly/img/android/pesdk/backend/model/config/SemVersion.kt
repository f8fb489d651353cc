/*
 * A comparable three-part version; e.g. 3.10.0 sorts after 3.9.5, because the parts compare as
 * numbers.
 */
package ly.img.android.pesdk.backend.model.config

/**
 * A "major.minor.patch" version, ordered by major, then minor, then patch.
 */
open class SemVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<SemVersion> {

    override fun compareTo(other: SemVersion): Int {
        return compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch })
    }

    override fun toString() = "$major.$minor.$patch"
}
