/*
 * Groups chroma key settings; the presets reuse every default and change only enabled and the key
 * color.
 */
package ai.solribex.core

/**
 * 색상 키잉(Chroma Key, 크로마키) 파라미터.
 *
 * 지정된 키 색상(enabled=true일 때)과 비슷한 색을 가진 픽셀을 투명하게 만들어(alpha → 0)
 * 배경을 제거합니다.
 */
data class ChromaKeyParams(
    val enabled: Boolean = false,
    val keyColorR: Float = 0f,
    val keyColorG: Float = 1f,
    val keyColorB: Float = 0f,
    val similarity: Float = 0.4f,
    val smoothness: Float = 0.1f,
    val spill: Float = 0.35f,
) {
    companion object {
        @JvmField
        val OFF = ChromaKeyParams()
        /**
         * Pure green (0, 1, 0); similarity 0.4, smoothness 0.1 and spill 0.35 come from the
         * defaults.
         */
        @JvmField
        val GREEN_SCREEN = ChromaKeyParams(enabled = true, keyColorR = 0f, keyColorG = 1f, keyColorB = 0f)
        @JvmField
        val BLUE_SCREEN = ChromaKeyParams(enabled = true, keyColorR = 0f, keyColorG = 0f, keyColorB = 1f)
    }
}
