/*
 * Reads the framebuffer, viewport, program, active unit, array buffer, blend and capability
 * enables, blend equations and factors, and unit 0's 2D texture when constructed, and restore
 * writes those same values back. It must be constructed before any of that state changes, because
 * every field is filled in the constructor.
 */
package ai.solribex.core.verify

import android.opengl.GLES20

/**
 * Snapshots the GL state a captive draw touches and puts back exactly that in
 * [restore].
 */
internal class ProbeState {
    private val fbo = ints(GLES20.GL_FRAMEBUFFER_BINDING)[0]
    /**
     * Four ints: x, y, width, height.
     */
    private val viewport = ints(GLES20.GL_VIEWPORT, 4)
    /**
     * Public so callers can use the program that was current at construction.
     */
    val program = ints(GLES20.GL_CURRENT_PROGRAM)[0]
    private val active = ints(GLES20.GL_ACTIVE_TEXTURE)[0]
    private val arrayBuffer = ints(GLES20.GL_ARRAY_BUFFER_BINDING)[0]
    private val blend = GLES20.glIsEnabled(GLES20.GL_BLEND)
    private val caps = CAPS.map { GLES20.glIsEnabled(it) }
    private val eqRgb = ints(GLES20.GL_BLEND_EQUATION_RGB)[0]
    private val eqAlpha = ints(GLES20.GL_BLEND_EQUATION_ALPHA)[0]
    private val factors =
        intArrayOf(
            ints(GLES20.GL_BLEND_SRC_RGB)[0],
            ints(GLES20.GL_BLEND_DST_RGB)[0],
            ints(GLES20.GL_BLEND_SRC_ALPHA)[0],
            ints(GLES20.GL_BLEND_DST_ALPHA)[0]
        )
    private val tex0: Int

    init {
        // Texture unit 0's binding, then back to the unit that was active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Texture bindings belong to each unit, so unit 0 must be active for this query.
        tex0 = ints(GLES20.GL_TEXTURE_BINDING_2D)[0]
        // Puts the original unit back, so construction leaves the state as it found it.
        GLES20.glActiveTexture(active)
    }

    private fun ints(name: Int, n: Int = 1): IntArray = IntArray(n).also { GLES20.glGetIntegerv(name, it, 0) }

    fun restore() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
        GLES20.glUseProgram(program)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, arrayBuffer)
        GLES20.glBlendEquationSeparate(eqRgb, eqAlpha)
        GLES20.glBlendFuncSeparate(factors[0], factors[1], factors[2], factors[3])
        if (blend) GLES20.glEnable(GLES20.GL_BLEND) else GLES20.glDisable(GLES20.GL_BLEND)
        // CAPS and caps are in the same order, so zip pairs each capability with its saved flag.
        for ((c, was) in CAPS.zip(caps)) if (was) GLES20.glEnable(c) else GLES20.glDisable(c)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex0)
        // The saved unit is made active last, so the active unit ends as it was when captured.
        GLES20.glActiveTexture(active)
    }

    companion object {
        val CAPS =
            intArrayOf(GLES20.GL_CULL_FACE, GLES20.GL_SCISSOR_TEST, GLES20.GL_DEPTH_TEST, GLES20.GL_STENCIL_TEST)
    }
}
