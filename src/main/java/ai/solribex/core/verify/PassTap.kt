package ai.solribex.core.verify

import ai.solribex.core.Fbo
import ai.solribex.core.Gl
import ai.solribex.core.Shaders
import android.opengl.GLES20
import java.nio.ByteBuffer

/**
 * Copies a pass's texture through VS_FULL/FS_COPY into an offscreen FBO and
 * reads it back, together with the current program's uniforms. Saves only what
 * it touches (active unit + texture 0, bound buffer, enable bits, blend state,
 * framebuffer, viewport, program) and puts it back afterwards.
 */
class PassTap(private val sink: (PassCapture) -> Unit) : AutoCloseable {
    private var program = 0
    private val fbo = Fbo()

    fun capture(pass: PassId, texture: Int, width: Int, height: Int, variant: String = "") {
        val state = ProbeState()
        // Read before the copy program below replaces the current one.
        val uniforms = uniforms(state.program)
        try {
            // Unit 0 is active so the copy samples from the only unit ProbeState saves.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
            // With scissor, depth, stencil, cull and blend off, the full-screen copy writes every
            // source pixel unchanged.
            for (c in ProbeState.CAPS) GLES20.glDisable(c)
            GLES20.glDisable(GLES20.GL_BLEND)
            // Built on first capture and reused until close().
            if (program == 0) program = Gl.program(Shaders.VS_FULL, Shaders.FS_COPY)
            fbo.ensure(width, height)
            fbo.bind()
            GLES20.glUseProgram(program)
            Gl.bindTex(0, texture, program, "uTex")
            Gl.drawFull(program)
            // Four bytes per RGBA8 pixel, e.g. 720×1280 gives 3,686,400 bytes.
            val buf = ByteBuffer.allocateDirect(width * height * 4)
            // GL reads from the lower-left origin, so rows arrive bottom-up.
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
            val bytes = ByteArray(buf.capacity())
            buf.position(0)
            buf.get(bytes)
            // The sink runs inside the try, so GL state is put back even if it throws.
            sink(PassCapture(pass, texture, width, height, bytes, uniforms, variant))
        } finally {
            state.restore()
        }
    }

    override fun close() {
        fbo.release()
        if (program != 0) GLES20.glDeleteProgram(program)
        // Zeroing lets a later capture rebuild the program.
        program = 0
    }

    /** Reads the live uniform values of program [p], keyed by uniform name. */
    private fun uniforms(p: Int): Map<String, List<Number>> {
        // Program 0 means nothing was bound, so there are no uniforms to read.
        if (p == 0) return emptyMap()
        val count = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_ACTIVE_UNIFORMS, count, 0)
        // Keeps the active-uniform index order.
        val out = LinkedHashMap<String, List<Number>>()
        for (i in 0 until count[0]) {
            val size = IntArray(1)
            val type = IntArray(1)
            val name = GLES20.glGetActiveUniform(p, i, size, 0, type, 0)
            // Re-queried, not the active index; each element of an array has its own location.
            val base = name.removeSuffix("[0]")
            val locs =
                IntArray(size[0]) { GLES20.glGetUniformLocation(p, if (size[0] > 1) "$base[$it]" else name) }
            // Values per element; arrays multiply by size, e.g. vec3[4] reads 12 values.
            val comps =
                when (type[0]) {
                    GLES20.GL_FLOAT_VEC2, GLES20.GL_INT_VEC2, GLES20.GL_BOOL_VEC2 -> 2
                    GLES20.GL_FLOAT_VEC3, GLES20.GL_INT_VEC3, GLES20.GL_BOOL_VEC3 -> 3
                    GLES20.GL_FLOAT_VEC4, GLES20.GL_INT_VEC4, GLES20.GL_BOOL_VEC4,
                    GLES20.GL_FLOAT_MAT2 -> 4
                    GLES20.GL_FLOAT_MAT3 -> 9
                    GLES20.GL_FLOAT_MAT4 -> 16
                    else -> 1
                }
            // Samplers read back as ints, giving the bound texture unit.
            val isInt =
                type[0] in
                    intArrayOf(
                        GLES20.GL_INT,
                        GLES20.GL_BOOL,
                        GLES20.GL_SAMPLER_2D,
                        GLES20.GL_SAMPLER_CUBE
                    )
            out[name] =
                if (isInt) {
                    IntArray(size[0] * comps)
                        .also { v -> locs.forEachIndexed { e, loc -> GLES20.glGetUniformiv(p, loc, v, e * comps) } }
                        .toList()
                } else {
                    FloatArray(size[0] * comps)
                        .also { v -> locs.forEachIndexed { e, loc -> GLES20.glGetUniformfv(p, loc, v, e * comps) } }
                        .toList()
                }
        }
        return out
    }
}
