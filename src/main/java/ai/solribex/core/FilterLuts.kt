/*
 * Checks and resolves color-lookup filter names and decodes their PNG tables: idOf maps asset
 * paths to ids, resolve picks the id to use given a lookup predicate, and decode rejects
 * unsuitable bitmaps. The warned set is shared across threads, hence its concurrent backing map.
 */
package ai.solribex.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

object FilterLuts {
    private const val PREFIX = "solribex/luts/"
    private val ID = Regex("[A-Za-z0-9_-]{1,64}")
    private val warned: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Ids are 1 to 64 letters, digits, underscores or hyphens; "origin" is refused because resolve
     * treats it as no filter.
     */
    fun validId(id: String): Boolean = id != "origin" && ID.matches(id)

    /**
     * For example, "solribex/luts/warm.png" gives "warm". Other paths give null.
     */
    fun idOf(path: String): String? =
        path.takeIf { it.startsWith(PREFIX) && it.endsWith(".png") }?.drop(PREFIX.length)?.dropLast(4)

    fun resolve(name: String, has: (String) -> Boolean): String? {
        if (name.isEmpty() || name == "origin") return null
        if (has(name)) return name
        // Falls back to a numbered variant: "warm" resolves to "warm1" when only that exists,
        // while "warm2" gets no fallback.
        if (!name.last().isDigit() && has("${name}1")) return "${name}1"
        // Warn once per unknown name, with the warned set kept bounded.
        if (warned.size < 64 && warned.add(name))
            Log.w("SolriBex", "filter '$name' is neither built in nor registered; no filter applied")
        return null
    }

    fun decode(png: ByteArray): Bitmap {
        val b = BitmapFactory.decodeByteArray(png, 0, png.size)
            ?: throw IllegalArgumentException("Filter PNG cannot be decoded")
        try {
            require((b.width == 256 && b.height == 16) || (b.width == 512 && b.height == 512)) {
                "Filter LUT must be 256x16 or 512x512, got ${b.width}x${b.height}"
            }
            require(b.config == Bitmap.Config.ARGB_8888) { "Filter LUT must be an 8-bit PNG" }
            if (b.hasAlpha()) {
                val px = IntArray(b.width * b.height)
                b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
                // Shifting right by 24 isolates the alpha byte, so every pixel must have alpha
                // 255.
                require(px.all { it ushr 24 == 255 }) { "Filter LUT must be opaque" }
            }
            return b
        } catch (e: IllegalArgumentException) {
            // Frees the decoded pixels before rethrowing, so a rejected LUT does not keep its
            // memory.
            b.recycle()
            throw e
        }
    }
}
