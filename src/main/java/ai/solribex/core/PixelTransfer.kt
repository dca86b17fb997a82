/*
 * Wraps a block of GL pixel reads or writes, typically inside use. The constructor snapshots
 * alignment, the active texture unit and the unit-0 2D binding, then sets tightly packed defaults.
 * On ES 3 contexts it also snapshots and clears row length, skip values and pixel buffer bindings.
 * It must run on a thread with a current context, and close must run on that same context.
 */
package ai.solribex.core

import android.opengl.GLES20
import android.opengl.GLES30

/**
 * Saves the current GL pixel-transfer state and resets it to tightly packed defaults;
 * [close] restores the saved state.
 */
class PixelTransfer : AutoCloseable {
    private fun get(key: Int): Int = IntArray(1).also { GLES20.glGetIntegerv(key, it, 0) }[0]

    private val active = get(GLES20.GL_ACTIVE_TEXTURE)
    private val pack = get(GLES20.GL_PACK_ALIGNMENT)
    private val unpack = get(GLES20.GL_UNPACK_ALIGNMENT)
    private val es3 = GLES20.glGetString(GLES20.GL_VERSION)?.contains("OpenGL ES 3") == true
    private val keys = intArrayOf(
        GLES30.GL_PACK_ROW_LENGTH, GLES30.GL_PACK_SKIP_ROWS, GLES30.GL_PACK_SKIP_PIXELS,
        GLES30.GL_UNPACK_ROW_LENGTH, GLES30.GL_UNPACK_SKIP_ROWS, GLES30.GL_UNPACK_SKIP_PIXELS,
    )
    /**
     * Values are stored in the same order as keys, so close can restore each by index.
     */
    private val values = if (es3) keys.map(::get) else emptyList()
    private val packBuffer = if (es3) get(GLES30.GL_PIXEL_PACK_BUFFER_BINDING) else 0
    private val unpackBuffer = if (es3) get(GLES30.GL_PIXEL_UNPACK_BUFFER_BINDING) else 0
    private val binding: Int

    init {
        check(GLES20.glGetString(GLES20.GL_VERSION) != null) { "A current GLES context is required" }
        // Switching to unit 0 first makes the saved binding that of texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        binding = get(GLES20.GL_TEXTURE_BINDING_2D)
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1)
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        if (es3) {
            keys.forEach { GLES20.glPixelStorei(it, 0) }
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0)
            GLES30.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0)
        }
    }

    override fun close() {
        if (es3) {
            keys.forEachIndexed { index, key -> GLES20.glPixelStorei(key, values[index]) }
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, packBuffer)
            GLES30.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, unpackBuffer)
        }
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, pack)
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, unpack)
        // The texture is bound while unit 0 is active, because glBindTexture affects the active
        // unit. The caller's active unit is restored only after that.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, binding)
        GLES20.glActiveTexture(active)
    }
}
