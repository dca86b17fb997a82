/*
 * Checks RgbaFrameReader's size rules and thread binding: a read returns width times height times
 * four bytes, and texture 0 or an oversized frame is rejected. Once the reader has been used on
 * one thread, both read and release fail with a message when called from any other thread.
 */
package ai.solribex.samples

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RgbaFrameReaderTest {
    private fun onOtherThread(work: () -> Unit): Throwable? {
        var error: Throwable? = null
        // join waits for the thread to finish, so the caller sees the captured error.
        Thread { try { work() } catch (e: Throwable) { error = e } }.apply { start(); join() }
        return error
    }

    @Test
    fun `reads a texture as RGBA bytes on its owner thread only`() {
        val reader = RgbaFrameReader()
        assertEquals(4 * 3 * 4, reader.read(5, 4, 3).size)
        assertThrows(IllegalArgumentException::class.java) { reader.read(0, 4, 3) }
        assertThrows(IllegalArgumentException::class.java) { reader.read(5, 40_000, 40_000) }
        assertEquals("RGBA reader changed GL thread", onOtherThread { reader.read(5, 4, 3) }?.message)
        assertEquals("RGBA release changed GL thread", onOtherThread { reader.release() }?.message)
        reader.release()
    }
}
