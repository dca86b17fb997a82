package ai.solribex.samples

import ai.solribex.core.Fbo
import android.opengl.GLES20
import android.opengl.Matrix

/**
 * Flips frames vertically between the preview's orientation and the engine's, drawing each into
 * one of two slots' own framebuffer textures so the engine's input and output never share one.
 */
internal class SdkTextureBridge {
    private val slots = arrayOf(Fbo(), Fbo())
    private var program: GlProgram? = null
    private val flipped = FloatArray(16).also {
        Matrix.setIdentityM(it, 0)
        Matrix.translateM(it, 0, 0f, 1f, 0f)
        Matrix.scaleM(it, 0, 1f, -1f, 1f)
    }

    /** Draws [texture] upside down into slot 0 or 1 and returns that slot's texture. */
    fun flip(texture: Int, width: Int, height: Int, slot: Int): Int {
        val target = slots[slot]
        target.ensure(width, height)
        target.bind()
        (program ?: GlProgram(external = false).also { program = it })
            .draw(texture, GLES20.GL_TEXTURE_2D, flipped)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return target.tex
    }

    fun release() {
        slots.forEach(Fbo::release)
        program?.release()
        program = null
    }
}
