package ai.solribex.core.verify

/**
 * Receives per-frame tracking data and per-engine tensors for verification.
 */
interface TraceRecorder {
    /** Records one frame's tracking arrays. */
    fun frame(
        timeNs: Long,
        roiBefore: FloatArray?,
        roiAfter: FloatArray?,
        raw: FloatArray?,
        filtered: FloatArray?,
        depth: FloatArray?,
        redetected: Boolean
    )

    /** Records one engine's input and all of its named outputs. */
    fun tensor(kind: String, input: FloatArray, output: Map<String, FloatArray>)

    /** No-op by default. */
    fun reset() {}
}
