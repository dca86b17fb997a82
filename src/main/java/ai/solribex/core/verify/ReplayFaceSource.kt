package ai.solribex.core.verify

import ai.solribex.core.FaceSource

/**
 * Replays a fixed set of landmarks (956 floats) and optional depth (478 floats)
 * as a [FaceSource]; every track() call hands out a copy of the same points.
 */
class ReplayFaceSource(
    private val points: FloatArray?,
    override val depth: FloatArray? = null
) : FaceSource {
    override val label: String = "Replay"
    override val detectMs: Float = 0f // replay is fixed input — nothing to time
    override fun drainStats(): String = ""

    init {
        // 956 is 478 × 2, matching the 478 depth entries.
        require(points == null || points.size == 956)
        require(depth == null || depth.size == 478)
    }

    /**
     * Null points makes every track() return null.
     */
    override fun track(tex: Int, w: Int, h: Int): FloatArray? = points?.copyOf() // copy: never hand the caller the recorded buffer
    override fun release() {}
}
