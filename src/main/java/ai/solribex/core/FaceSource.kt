package ai.solribex.core

/**
 * Provides per-frame face tracking for the beauty pipeline.
 */
interface FaceSource {
    /**
     * Track the face in the input texture and return the tracked vertices, or null when
     * there are none.
     */
    fun track(tex: Int, w: Int, h: Int): FloatArray?

    /**
     * A no-op by default, so sources without tracking state need not override it.
     */
    fun resetTracking() {}

    /** Per-frame depth map, or null when the source is 2D-only. */
    val depth: FloatArray? get() = null

    /** Running detector inference time in ms. */
    val detectMs: Float

    /** Drain one interval of detector statistics. */
    fun drainStats(): String

    /** Host preview label. */
    val label: String

    fun release()
}
