/*
 * Write turns plain values into JSON values, model objects into maps of their fields and arrays
 * into lists. Read walks a map back. Each field's declared Java type chooses the conversion, and
 * for a base class the type tag chooses the subclass. Both directions use the same field list, so
 * a property without a backing field is never written or read.
 */
package ly.img.android.serializer._3.type

import android.graphics.Color
import java.lang.reflect.Modifier
import java.util.Arrays
import ly.img.android.pesdk.backend.model.config.SemVersion
import ly.img.android.serializer._3._0._0.*

/**
 * Maps a [PESDKFile] to nested maps and lists and back, by the model's field names (Java
 * reflection). A null field is left out, a missing or null key keeps the field's default.
 * Operations, focus kinds and sprites are {"type": tag, "options": {..}}; an unknown tag reads as
 * null, and arrays drop nulls. Enums are their lower-case names, colours {"rgba": [r, g, b, a]}.
 */
object FileMapper {
    // Used both ways: write finds a class's tag by exact class, and read finds the class for a
    // tag.
    private val tags = mapOf(
        "transform" to PESDKFileTransformOperation::class.java,
        "orientation" to PESDKFileOrientationOperation::class.java,
        "filter" to PESDKFileFilterOperation::class.java,
        "adjustments" to PESDKFileAdjustmentsOperation::class.java,
        "focus" to PESDKFileFocusOperation::class.java,
        "sprite" to PESDKFileSpriteOperation::class.java,
        "trim" to PESDKFileTrimOperation::class.java,
        "radial" to PESDKFileRadialFocus::class.java,
        "linear" to PESDKFileLinearFocus::class.java,
        "mirrored" to PESDKFileMirroredFocus::class.java,
        "gaussian" to PESDKFileGaussianFocus::class.java,
        "text" to PESDKFileTextSprite::class.java,
        "textDesign" to PESDKFileTextDesignSprite::class.java,
        "sticker" to PESDKFileStickerSprite::class.java,
        "frame" to PESDKFileFrameSprite::class.java,
        "overlay" to PESDKFileOverlaySprite::class.java,
        "brush" to PESDKFileBrushSprite::class.java
    )

    fun readFrom(map: Map<String, Any?>) = read(map, PESDKFile::class.java) as PESDKFile

    @Suppress("UNCHECKED_CAST")
    fun writeFrom(file: PESDKFile) = write(file) as Map<String, Any>

    // Subclass fields come first, then those of each superclass; statics such as companion objects
    // are skipped.
    private fun fields(c: Class<*>) = generateSequence(c) { it.superclass }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }

    // Versions and dates become their string form. A colour's channels are divided by 255, e.g.
    // opaque red gives [1.0, 0.0, 0.0, 1.0]. A tagged object's map gets "type" first, then its
    // fields in fields() order.
    private fun write(v: Any): Any = when (v) {
        is String, is Boolean, is Number -> v
        is Enum<*> -> v.name.lowercase()
        is SemVersion, is IMGLYJsonDate -> "$v"
        is PESDKFileSuperColor -> v.rgba.value.let { c ->
            mapOf("rgba" to listOf(Color.red(c), Color.green(c), Color.blue(c), Color.alpha(c)).map { it / 255f })
        }
        is Array<*> -> v.filterNotNull().map(::write)
        else -> fields(v.javaClass).mapNotNull { f -> f.get(v)?.let { f.name to write(it) } }.toMap().let { m ->
            tags.entries.find { it.value == v.javaClass }?.let { mapOf("type" to it.key) + m } ?: m
        }
    }

    // Returns null for null input, an unknown enum name, or a map whose tag is unknown or names a
    // class outside the field's type. The caller then keeps the field's default or drops the array
    // entry.
    @Suppress("UNCHECKED_CAST")
    private fun read(v: Any?, t: Class<*>): Any? = when (v) {
        is Number -> when (t.kotlin) {
            // Any type but Int, Long and Float gets a Double, e.g. 2 read for a Double field gives
            // 2.0.
            Int::class -> v.toInt()
            Long::class -> v.toLong()
            Float::class -> v.toFloat()
            else -> v.toDouble()
        }
        is String -> when {
            // Matched by lower-case name, e.g. "center" gives CENTER.
            t.isEnum -> t.enumConstants.find { (it as Enum<*>).name.lowercase() == v }
            // e.g. "3.8.0" gives 3, 8, 0; fewer than three parts, or a part that is not a number,
            // throws.
            t == SemVersion::class.java ->
                v.split('.').map(String::toInt).let { IMGLYJsonSemVersion(it[0], it[1], it[2]) }
            t == IMGLYJsonDate::class.java -> IMGLYJsonDate(v)
            else -> v
        }
        is List<*> -> v.mapNotNull { read(it, t.componentType) }.toTypedArray()
            .let { Arrays.copyOf(it, it.size, t as Class<Array<Any>>) }
        is Map<*, *> -> if (t == PESDKFileSuperColor::class.java) {
            // The list is in rgba order, while Color.argb takes alpha first.
            val c = (v["rgba"] as List<*>).map { (it as Number).toFloat() }
            PESDKFileSuperColor(Color.argb(c[3], c[0], c[1], c[2]))
        } else {
            // A base with tagged subclasses takes the class its "type" names.
            val c = if (tags.values.any { it != t && t.isAssignableFrom(it) }) {
                // e.g. a sprite map with type "brush" builds PESDKFileBrushSprite; a class like
                // PESDKFileVector has no tagged subclass, so it is used as given.
                tags[v["type"]]?.takeIf(t::isAssignableFrom) ?: return null
            } else t
            c.getDeclaredConstructor().newInstance().also { o ->
                fields(c).forEach { f -> read(v[f.name], f.type)?.let { f.set(o, it) } }
            }
        }
        else -> v
    }
}
