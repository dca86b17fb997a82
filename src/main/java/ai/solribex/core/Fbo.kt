/*
 * Wraps one GL texture and the framebuffer that renders into it, creating both on demand in ensure
 * and deleting them in release; bind then sends drawing into that texture at its full size.
 */
package ai.solribex.core

import android.opengl.GLES20

/** A texture paired with a framebuffer used as a color attachment; ensure() lazy. */
class Fbo {
    var tex = 0
        private set
    var fbo = 0
        private set
    var w = 0
        private set
    var h = 0
        private set

    fun ensure(width: Int, height: Int) {
        // Reuses the existing objects when the size matches; any size change deletes and rebuilds
        // both.
        if (width == w && height == h && fbo != 0) return
        release()
        w = width; h = height
        val t = IntArray(1); GLES20.glGenTextures(1, t, 0); tex = t[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        Gl.params()
        // Null data allocates storage without uploading pixels, and the texture and framebuffer
        // both stay bound after ensure returns.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        val f = IntArray(1); GLES20.glGenFramebuffers(1, f, 0); fbo = f[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, tex, 0)
    }

    fun bind() { GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo); GLES20.glViewport(0, 0, w, h) }

    fun release() {
        if (fbo != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
        if (tex != 0) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
        // Zeroing the size as well makes the next ensure rebuild even at the same dimensions.
        fbo = 0; tex = 0; w = 0; h = 0
    }
}
