/*
 * Holds low-light and backlight enhancement settings as an immutable value, with defaults that
 * leave it off and fixed presets for common scenes.
 */
package ai.solribex.core

/**
 * 暗光/逆光增强参数。
 * 默认关闭（enabled = false）。
 */
data class LowLightParams(
    val enabled: Boolean = false,
    val strength: Float = 0.65f,
    val autoAdapt: Boolean = true,
    val denoise: Float = 0.5f,
    val exposure: Float = 0f,
    val temperature: Float = 0f,
) {
    /**
     * OFF equals a default-constructed instance, and AUTO differs from it only by enabled = true,
     * so data class equality makes AUTO == LowLightParams(enabled = true); only BACKLIT turns
     * autoAdapt off.
     */
    companion object {
        /** 关闭低光增强 */
        @JvmField
        val OFF = LowLightParams()

        /** 自动暗光模式 */
        @JvmField
        val AUTO = LowLightParams(
            enabled = true,
            strength = 0.65f,
            autoAdapt = true,
            denoise = 0.5f,
        )

        /** 夜景模式：强提亮 + 重降噪 + 智能自适应 */
        @JvmField
        val NIGHT = LowLightParams(
            enabled = true,
            strength = 0.9f,
            autoAdapt = true,
            denoise = 0.75f,
            exposure = 0.15f,
            temperature = 0.08f,
        )

        /** 逆光模式：保守补光 + 保留色彩 */
        @JvmField
        val BACKLIT = LowLightParams(
            enabled = true,
            strength = 0.75f,
            autoAdapt = false,
            denoise = 0.4f,
            temperature = 0.05f,
        )
    }
}
