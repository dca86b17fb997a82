package ai.solribex.core

import android.opengl.GLES20
import java.nio.ByteBuffer

/** Uploads caller RGBA bytes into one GL 2D texture, kept and reused between frames. */
internal class RgbaBridge : AutoCloseable {
    private var texture = 0
    private var width = 0
    private var height = 0

    /** Puts tightly packed RGBA [data] into the texture and returns its id. [GL THREAD] */
    fun upload(data: ByteArray, width: Int, height: Int): Int {
        if (texture == 0) texture = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        val pixels = ByteBuffer.wrap(data)
        if (width != this.width || height != this.height) {
            // A new size needs new storage; the same size only replaces the pixels.
            Gl.params()
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
            this.width = width
            this.height = height
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        }
        return texture
    }

    override fun close() {
        if (texture != 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        texture = 0; width = 0; height = 0
    }
}
