package ai.solribex.core

/**
 * One makeup preset from [Styles.ALL]: for each makeup part, the index of its asset and its
 * strength (0..1). A null lip index means the style leaves the lips alone.
 */
data class MakeupStyle(
    val lipIndex: Int?,
    val lipStrength: Float,
    val eyeshadowIndex: Int,
    val eyeshadowStrength: Float,
    val blushIndex: Int,
    val blushStrength: Float,
    val eyebrowIndex: Int,
    val eyebrowStrength: Float,
    /** Strength of the style's highlight and contour; 0 leaves it off. */
    val highlightStrength: Float = 0f,
)
