/*
 * Holds one immutable set of studio-light strengths plus the rim direction and color, with an OFF
 * value and three presets. isActive is the single test of whether any strength is non-negligible,
 * and rim angle and color never count toward it.
 */
package ai.solribex.core

/**
 * 演播室氛围光参数。
 *
 * 模拟舞台柔光灯、主体上方主光以及轮廓/边缘补光。
 */
data class StudioLightingParams(
    /** 背景暗角强度。0 = 平坦，1 = 强暗角。 */
    val bgDim: Float = 0f,
    /** 背景去饱和。0 = 原色，1 = 灰度背景。 */
    val bgDesaturate: Float = 0f,
    /** 背景色温。负 = 冷（蓝），正 = 暖（橙）。 */
    val bgWarmth: Float = 0f,
    /** 主体补光。 */
    val fgLift: Float = 0f,
    /** 边缘补光强度。0 = 无轮廓光，1 = 强轮廓光。 */
    val rimLight: Float = 0f,
    /** 轮廓光角度，度（0 = 右，90 = 上，180 = 左，270 = 下）。 */
    val rimAngleDeg: Float = 35f,
    /** 轮廓光颜色（RGB 分量）。 */
    val rimColorR: Float = 1f,
    val rimColorG: Float = 0.9f,
    val rimColorB: Float = 0.76f,
) {
    /**
     * Each strength must exceed 0.001 to count, and bgWarmth uses its absolute value because both
     * cool (negative) and warm (positive) change the image. A copy of OFF with only rimAngleDeg or
     * the rim color changed stays inactive.
     */
    val isActive: Boolean get() = bgDim > 0.001f || bgDesaturate > 0.001f ||
        kotlin.math.abs(bgWarmth) > 0.001f || fgLift > 0.001f || rimLight > 0.001f

    companion object {
        /**
         * Every strength is 0 here, so isActive is false.
         */
        val OFF = StudioLightingParams()

        /** 工作室氛围（暖键光与清晰边缘补光）。 */
        val STUDIO_KEY = StudioLightingParams(
            bgDim = 0.42f, bgDesaturate = 0.16f, bgWarmth = -0.32f,
            fgLift = 0.34f,
            rimLight = 0.46f, rimAngleDeg = 35f,
            rimColorR = 1f, rimColorG = 0.90f, rimColorB = 0.76f,
        )

        /** 电影感冷色光。 */
        val CINEMATIC_COOL = StudioLightingParams(
            bgDim = 0.36f, bgDesaturate = 0.12f, bgWarmth = -0.68f,
            fgLift = 0.28f,
            rimLight = 0.56f, rimAngleDeg = 42f,
            rimColorR = 0.72f, rimColorG = 0.90f, rimColorB = 1f,
        )

        /** 色彩焦点（背景完全去饱和）。 */
        val COLOR_POP = StudioLightingParams(
            bgDim = 0.22f, bgDesaturate = 1f, bgWarmth = 0f,
            fgLift = 0.20f,
            rimLight = 0.28f, rimAngleDeg = 35f,
            rimColorR = 1f, rimColorG = 0.95f, rimColorB = 0.88f,
        )
    }
}
