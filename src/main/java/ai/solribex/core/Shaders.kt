package ai.solribex.core

/** Shader sources shared by the GL helpers. */
object Shaders {
    /** Full-screen quad from the `aPos` attribute (clip space); passes `vUv` in 0..1. */
    const val VS_FULL = """
attribute vec2 aPos;
varying vec2 vUv;
void main() {
    vUv = aPos * 0.5 + 0.5;
    gl_Position = vec4(aPos, 0.0, 1.0);
}
"""

    /** Copies the 2D texture `uTex` unchanged. */
    const val FS_COPY = """
precision mediump float;
varying vec2 vUv;
uniform sampler2D uTex;
void main() {
    gl_FragColor = texture2D(uTex, vUv);
}
"""
}
