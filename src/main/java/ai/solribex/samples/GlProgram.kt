package ai.solribex.samples

import ai.solribex.core.Gl
import android.opengl.GLES20

/**
 * Draws a texture over the current viewport through a texture matrix. [external] selects a
 * samplerExternalOES program for camera textures, otherwise a sampler2D one.
 */
internal class GlProgram(external: Boolean) {
    private val program = Gl.program(VERTEX, if (external) FRAGMENT_OES else FRAGMENT_2D)
    private val matrix = GLES20.glGetUniformLocation(program, "uTexMatrix")

    fun draw(texture: Int, target: Int, texMatrix: FloatArray) {
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(matrix, 1, false, texMatrix, 0)
        Gl.bindTex(0, texture, program, "uTex", target)
        Gl.drawFull(program)
    }

    fun release() = GLES20.glDeleteProgram(program)

    companion object {
        private const val VERTEX = """
attribute vec2 aPos;
uniform mat4 uTexMatrix;
varying vec2 vUv;
void main() {
    vUv = (uTexMatrix * vec4(aPos * 0.5 + 0.5, 0.0, 1.0)).xy;
    gl_Position = vec4(aPos, 0.0, 1.0);
}
"""
        private const val FRAGMENT_2D = """
precision mediump float;
varying vec2 vUv;
uniform sampler2D uTex;
void main() { gl_FragColor = texture2D(uTex, vUv); }
"""
        private const val FRAGMENT_OES = """
#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vUv;
uniform samplerExternalOES uTex;
void main() { gl_FragColor = texture2D(uTex, vUv); }
"""

        /** Makes a texture for [target], binds it and sets linear filtering and clamping. */
        fun texture(target: Int): Int {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            GLES20.glBindTexture(target, ids[0])
            Gl.params(target)
            return ids[0]
        }
    }
}
