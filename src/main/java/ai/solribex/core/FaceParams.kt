/*
 * Holds the slider values for face deformation as one immutable value; fields default to either 0
 * or 0.5, and callers detect the untouched state by comparing against one shared all-default
 * instance.
 */
package ai.solribex.core

/**
 * Face deformation controls. Every default is the neutral value, so an
 * all-default instance ([IDENTITY]) applies no deformation.
 */
data class FaceParams(
    val faceSlimming: Float = 0f,
    val faceVTaper: Float = 0f,
    val faceNarrowing: Float = 0f,
    val faceShortening: Float = 0f,
    val faceShrinking: Float = 0f,
    val cheekboneWidth: Float = 0f,
    val jawWidth: Float = 0f,
    val eyeScale: Float = 0f,
    val eyeRoundness: Float = 0f,
    val chinLength: Float = 0.5f,      // 0.5 neutral
    val foreheadHeight: Float = 0.5f,  // 0.5 neutral
    val noseWidth: Float = 0f,
    val mouthSize: Float = 0.5f,       // 0.5 neutral
    val lipFullness: Float = 0.5f,     // 0.5 neutral
    val eyePosition: Float = 0.5f,
    val eyeCornerOpening: Float = 0f,
    val eyelidFold: Float = 0f,
    val eyeDistance: Float = 0.5f,
    val eyeTilt: Float = 0.5f,
    val noseLength: Float = 0.5f,
    val philtrumLength: Float = 0.5f,
    val mouthCorners: Float = 0f,
    val browPosition: Float = 0.5f,
    val browDistance: Float = 0.5f,
    val browThickness: Float = 0.5f,
) {
    /**
     * Uses the generated data-class equality, so it is true only when every field equals its
     * default exactly; a chinLength of 0.51f already makes it false.
     */
    internal val isIdentity: Boolean get() = this == IDENTITY

    companion object {
        internal val IDENTITY = FaceParams()
    }
}
