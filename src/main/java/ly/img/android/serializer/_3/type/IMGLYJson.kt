/*
 * Converts JSON text into plain Kotlin maps and lists, and back, using org.json. Every readJson
 * overload turns its input into a String and parses it. toValue then walks the parsed tree, so
 * callers only ever get Map, List, String, numbers, Boolean and null. The writer goes the other
 * way through JSONObject(map), and every output form is built on writerJsonAsString. Neither
 * object holds state, so calls can come in any order.
 */
package ly.img.android.serializer._3.type

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.io.Writer
import org.json.JSONArray
import org.json.JSONObject

/** Reads a UTF-8 JSON document into nested maps and lists. */
object IMGLYJsonReader {
    /** Without [readInputImage] the image's base64 `data` is dropped. */
    fun readJson(input: String, readInputImage: Boolean): Map<String, Any?> {
        val json = JSONObject(input)
        // The image data is removed from the parsed tree before conversion, so the base64 text
        // never becomes a map entry. A document with no "image" object is left unchanged.
        if (!readInputImage) json.optJSONObject("image")?.remove("data")
        @Suppress("UNCHECKED_CAST")
        return toValue(json) as Map<String, Any?>
    }

    fun readJson(input: ByteArray, readInputImage: Boolean) = readJson(String(input), readInputImage)

    /**
     * The stream is wrapped in a reader and read to its end through the Reader overload. This
     * overload does not close the stream.
     */
    fun readJson(input: InputStream, readInputImage: Boolean) = readJson(input.reader(), readInputImage)

    fun readJson(input: Reader, readInputImage: Boolean) = readJson(input.readText(), readInputImage)

    fun readJson(input: File, readInputImage: Boolean) = readJson(input.readText(), readInputImage)

    /**
     * Objects become maps with the same keys, arrays become lists of the same length, and
     * JSONObject.NULL becomes null. For example, {"a":[1,null]} becomes mapOf("a" to listOf(1,
     * null)).
     */
    private fun toValue(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { toValue(v.opt(it)) }
        is JSONArray -> List(v.length()) { toValue(v.opt(it)) }
        JSONObject.NULL -> null
        else -> v
    }
}

/** Writes nested maps and lists as a UTF-8 JSON document. */
object IMGLYJsonWriter {
    fun writerJsonAsString(map: Map<String, Any?>): String = JSONObject(map).toString()

    fun writerJsonAsByteArray(map: Map<String, Any?>) = writerJsonAsString(map).toByteArray()

    fun writerJson(map: Map<String, Any?>, output: OutputStream) {
        // The stream is flushed but not closed, so closing it is still up to the caller.
        output.write(writerJsonAsByteArray(map))
        output.flush()
    }

    fun writerJson(map: Map<String, Any?>, writer: Writer) {
        writer.write(writerJsonAsString(map))
        writer.flush()
    }

    /**
     * writeText replaces whatever the file held before.
     */
    fun writerJson(map: Map<String, Any?>, file: File) = file.writeText(writerJsonAsString(map))
}
