package ai.solribex.core

/**
 * Skin retouching strengths, each 0 when off. Smoothing, brightening and rosiness work on the
 * whole frame; the other fields retouch face regions.
 */
data class SkinParams(
    val smoothing: Float = 0f,
    val brightening: Float = 0f,
    val rosiness: Float = 0f,
    val sharpness: Float = 0f,
    val texture: Float = 0f,
    val blemishRemoval: Float = 0f,
    val eyeBrightening: Float = 0f,
    val teethWhitening: Float = 0f,
    val undereyeBags: Float = 0f,
    val smileLines: Float = 0f,
    val faceContour: Float = 0f,
    val aegyoSal: Float = 0f,
) {
    /** True when any face-region detail is on, so the frame needs face tracking. */
    val needsFace: Boolean
        get() = blemishRemoval > 0f || eyeBrightening > 0f || teethWhitening > 0f ||
            undereyeBags > 0f || smileLines > 0f || faceContour > 0f || aegyoSal > 0f
}
