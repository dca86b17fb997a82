/*
 * Colour filters: registerFilter and setFilter through SolriBexEngine, and the FilterLuts
 * rules they rest on. The native stand-in asks the session's decodeBitmap once for each new filter
 * name, so a filter that cannot be loaded fails the frame.
 */
package ai.solribex.core

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FilterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = SolriBexEngine(app)

    @After
    fun release() = engine.release()

    /** Filter warnings logged under the SDK's tag. */
    private fun warnings() = ShadowLog.getLogsForTag("SolriBex").filter { it.type == Log.WARN }.map { it.msg }

    /** An RGBA frame through the engine; it throws when the frame failed. */
    private fun frame() = assertArrayEquals(ByteArray(64), engine.processRgba(ByteArray(64), 4, 4, 0).data)

    @Test
    fun `a registered filter is found by its bare name and an unknown name applies none`() {
        engine.registerFilter("peach1", app.assets.open("filters/peach1.png").use { it.readBytes() })

        engine.setFilter("peach", 0.8f) // the app filter's first variant, decoded from its bytes
        frame()
        engine.setFilter("cool", 0.5f) // a bundled LUT
        frame()
        assertEquals(emptyList<String>(), warnings())

        engine.setFilter("sepia-tone", 0.5f)
        frame()
        assertEquals(1, warnings().count { "'sepia-tone'" in it })
    }

    @Test
    fun `registerFilter refuses bad ids, sizes, bundled names, unusable PNGs and duplicates`() {
        val lut = png(256, 16)
        val refused = mapOf(
            "" to lut,
            "origin" to lut,
            "bad id" to lut,
            "x".repeat(65) to lut,
            "empty" to ByteArray(0),
            "huge" to ByteArray(4 * 1024 * 1024 + 1),
            "warm1" to lut, // bundled
            "junk" to byteArrayOf(1, 2, 3),
            "small" to png(16, 16),
            "clear" to png(256, 16, alpha = 0x80),
        )
        for ((id, bytes) in refused) {
            assertThrows(id, IllegalArgumentException::class.java) { engine.registerFilter(id, bytes) }
        }
        // A refusal registers nothing: the same id is free for a good PNG.
        engine.registerFilter("small", lut)
        engine.registerFilter("large", png(512, 512))
        assertThrows(IllegalArgumentException::class.java) { engine.registerFilter("large", lut) }

        engine.setFilter("small", 1f)
        frame()
        engine.setFilter("large", 1f)
        frame()
    }

    /** FilterLuts.decode's checks are reached through registerFilter above. */
    @Test
    fun `FilterLuts checks ids, maps asset paths and resolves names`() {
        for (id in listOf("warm1", "My_LUT-2", "x".repeat(64))) assertTrue(id, FilterLuts.validId(id))
        for (id in listOf("", "origin", "a b", "a/b", "café", "x".repeat(65))) assertFalse(id, FilterLuts.validId(id))

        assertEquals("warm1", FilterLuts.idOf("solribex/luts/warm1.png"))
        for (path in listOf("filters/peach1.png", "solribex/luts/warm1.jpg", "solribex/skin/red.png")) {
            assertNull(path, FilterLuts.idOf(path))
        }

        val known = setOf("warm1", "warm2", "mono", "film21")
        val resolve = { name: String -> FilterLuts.resolve(name, known::contains) }
        assertEquals(listOf("warm1", "warm2", "mono"), listOf("warm", "warm2", "mono").map(resolve))
        // No filter: empty, "origin", a name ending in a digit without an exact match, unknown.
        assertEquals(listOf(null, null, null, null), listOf("", "origin", "film2", "noir-x").map(resolve))
        resolve("noir-x")
        assertEquals(1, warnings().count { "'noir-x'" in it })
        assertEquals(1, warnings().count { "'film2'" in it })
    }

    private fun png(width: Int, height: Int, alpha: Int = 0xFF): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.argb(alpha, 200, 120, 40))
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
