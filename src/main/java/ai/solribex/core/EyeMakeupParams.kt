/*
 * Holds eye makeup settings as an immutable value, with named presets that set only id and
 * strength and a factory for lens-only settings.
 */
package ai.solribex.core

/**
 * 눈화장 효과 설정.
 */
data class EyeMakeupParams(
    /** 적용된 프리셋 ID. */
    val id: String? = null,
    /** 0f~1f 염색 강도. */
    val strength: Float = 0f,
    /** 아이섀도 확장 배율. */
    val eyeshadowScale: Float = 1f,
    /** 애교살 볼륨 배율. */
    val aegyoSalScale: Float = 1f,
    /** 렌더될 컬러 콘택트 렌즈의 ID. */
    val contactLensId: String? = "auto",
    /** 컬러 콘택트 렌즈 배율. */
    val contactLensScale: Float = 1f,
) {
    companion object {
        /**
         * All defaults: no preset id and strength 0, yet contactLensId stays "auto".
         */
        @JvmField
        val OFF = EyeMakeupParams()

        /**
         * Each preset keeps both scales at 1 and contactLensId at "auto".
         */
        @JvmField
        val DAILY = EyeMakeupParams(id = "daily", strength = 0.7f)

        @JvmField
        val SWEET = EyeMakeupParams(id = "sweet", strength = 0.75f)

        @JvmField
        val SMOKY = EyeMakeupParams(id = "smoky", strength = 0.75f)

        @JvmField
        val GLAM = EyeMakeupParams(id = "glam", strength = 0.75f)

        @JvmField
        val COOL = EyeMakeupParams(id = "cool", strength = 0.7f)

        @JvmField
        val FOREST = EyeMakeupParams(id = "forest", strength = 0.7f)

        /**
         * 렌즈만 적용합니다(프리셋 없음, 아이섀도/애교살 배율 0).
         * 유한하지 않은 강도는 0으로, 나머지는 0f~1f로 제한됩니다.
         */
        @JvmStatic
        fun contactLensOnly(lensId: String): EyeMakeupParams = contactLensOnly(lensId, 0.65f)

        /**
         * With the one-argument form, contactLensOnly("x") yields strength 0.65; a strength of 1.4
         * would become 1, and contactLensScale keeps its default 1.
         */
        @JvmStatic
        fun contactLensOnly(lensId: String, strength: Float): EyeMakeupParams =
            EyeMakeupParams(contactLensId = lensId, eyeshadowScale = 0f, aegyoSalScale = 0f, strength = strength.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f)
    }
}
