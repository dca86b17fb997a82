/*
 * Copies an RGBA texture into a byte array whose first row is the top row, on the GL thread that
 * created the reader. Each read saves the current framebuffer bindings, pixel-pack buffer and pack
 * settings. It then attaches the texture to a framebuffer created on first use, reads the pixels,
 * flips the rows and restores the saved state in a finally block. The framebuffer and the direct
 * buffer are kept between calls and dropped by release, which must run on the same thread.
 */
package ai.solribex.samples

import android.opengl.GLES20
import android.opengl.GLES30
import java.nio.ByteBuffer

class RgbaFrameReader {
    /**
     * GL objects belong to the context current on this thread, so read and release both check for
     * it.
     */
    private val owner = Thread.currentThread()
    private var fbo = 0
    private var pixels: ByteBuffer? = null

    fun read(texture: Int, width: Int, height: Int): ByteArray {
        check(Thread.currentThread() === owner) { "RGBA reader changed GL thread" }
        // The product is taken as a Long so a large size fails this check instead of overflowing.
        // For example, 1920x1080x4 = 8,294,400 bytes passes.
        require(texture > 0 && width > 0 && height > 0 && width.toLong() * height * 4L <= Int.MAX_VALUE) {
            "Invalid RGBA frame"
        }
        val byteCount = width * height * 4
        // The buffer is reused only at exactly the same size. A new size allocates a new buffer
        // and replaces the stored one.
        val reusable = pixels?.takeIf { it.capacity() == byteCount }
        val output = reusable ?: ByteBuffer.allocateDirect(byteCount).also { pixels = it }
        // These saved values are put back in finally, so the caller's GL state is unchanged even
        // when a check fails.
        val drawFramebuffer = read(GLES30.GL_DRAW_FRAMEBUFFER_BINDING)
        val readFramebuffer = read(GLES30.GL_READ_FRAMEBUFFER_BINDING)
        val packBuffer = read(GLES30.GL_PIXEL_PACK_BUFFER_BINDING)
        val packAlignment = read(GLES30.GL_PACK_ALIGNMENT)
        val packRowLength = read(GLES30.GL_PACK_ROW_LENGTH)
        val packSkipRows = read(GLES30.GL_PACK_SKIP_ROWS)
        val packSkipPixels = read(GLES30.GL_PACK_SKIP_PIXELS)
        return try {
            // The framebuffer is created once and reused until release.
            if (fbo == 0) {
                val buffers = IntArray(1)
                GLES20.glGenFramebuffers(1, buffers, 0)
                fbo = buffers[0]
            }
            GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, fbo)
            GLES20.glFramebufferTexture2D(
                GLES30.GL_READ_FRAMEBUFFER,
                GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D,
                texture,
                0
            )
            check(
                GLES20.glCheckFramebufferStatus(GLES30.GL_READ_FRAMEBUFFER) ==
                    GLES30.GL_FRAMEBUFFER_COMPLETE
            ) { "RGBA read framebuffer incomplete" }
            // With no pack buffer bound, glReadPixels writes into output. Alignment 1 and zero row
            // length and skips give tightly packed rows of width*4 bytes.
            GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0)
            GLES20.glPixelStorei(GLES30.GL_PACK_ALIGNMENT, 1)
            GLES20.glPixelStorei(GLES30.GL_PACK_ROW_LENGTH, 0)
            GLES20.glPixelStorei(GLES30.GL_PACK_SKIP_ROWS, 0)
            GLES20.glPixelStorei(GLES30.GL_PACK_SKIP_PIXELS, 0)
            // Sets the position back to 0 before the read fills the buffer.
            output.clear()
            GLES20.glReadPixels(
                0,
                0,
                width,
                height,
                GLES30.GL_RGBA,
                GLES30.GL_UNSIGNED_BYTE,
                output
            )
            val result = ByteArray(byteCount)
            val rowSize = width * 4
            // Flip rows: GL returns the bottom row first
            repeat(height) { row ->
                output.position((height - 1 - row) * rowSize)
                output.get(result, row * rowSize, rowSize)
            }
            result
        } finally {
            GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, drawFramebuffer)
            GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, readFramebuffer)
            GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, packBuffer)
            GLES20.glPixelStorei(GLES30.GL_PACK_ALIGNMENT, packAlignment)
            GLES20.glPixelStorei(GLES30.GL_PACK_ROW_LENGTH, packRowLength)
            GLES20.glPixelStorei(GLES30.GL_PACK_SKIP_ROWS, packSkipRows)
            GLES20.glPixelStorei(GLES30.GL_PACK_SKIP_PIXELS, packSkipPixels)
        }
    }

    fun release() {
        check(Thread.currentThread() === owner) { "RGBA release changed GL thread" }
        if (fbo != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
        }
        // After this reset, a later read on this thread creates a new framebuffer and buffer.
        fbo = 0
        pixels = null
    }

    /**
     * Gets one integer GL state value for the given name.
     */
    private fun read(name: Int): Int =
        IntArray(1).also { GLES20.glGetIntegerv(name, it, 0) }[0]
}
