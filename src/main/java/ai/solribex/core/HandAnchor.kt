/*
 * Turns a flat float array, 19 floats per hand, into HandAnchor records holding each hand's id,
 * side, score, box, five key points, gesture and gesture confidence. Integer fields travel as
 * floats, are truncated with toInt, and go through Handedness.fromCode and HandGesture.fromCode,
 * so unknown codes become UNKNOWN or NONE.
 */
package ai.solribex.core

data class HandAnchor(
    val handId: Int,
    val handedness: Handedness,
    val score: Float,
    val rect: NormalizedRect,
    val wrist: AnchorPoint,
    val palmCenter: AnchorPoint,
    val thumbTip: AnchorPoint,
    val indexTip: AnchorPoint,
    val heartCenter: AnchorPoint,
    val gesture: HandGesture,
    val gestureConfidence: Float,
) {
    companion object {
        private const val STRIDE = 19

        /** 解包扁平数组，每只手占 [STRIDE] 个 float；不足一只手时返回空列表。 */
        fun unpackAll(packed: FloatArray?): List<HandAnchor> {
            if (packed == null || packed.size < STRIDE) return emptyList()
            // Integer division drops a trailing partial hand: 40 floats give 2 hands and the last
            // 2 floats are ignored.
            val count = packed.size / STRIDE
            val out = ArrayList<HandAnchor>(count)
            for (i in 0 until count) {
                // Offset of this hand's first float; hand 1 starts at index 19.
                val b = i * STRIDE
                out += HandAnchor(
                    handId = packed[b].toInt(),
                    handedness = Handedness.fromCode(packed[b + 1].toInt()),
                    score = packed[b + 2],
                    rect = NormalizedRect(packed[b + 3], packed[b + 4], packed[b + 5], packed[b + 6]),
                    wrist = AnchorPoint(packed[b + 7], packed[b + 8]),
                    palmCenter = AnchorPoint(packed[b + 9], packed[b + 10]),
                    thumbTip = AnchorPoint(packed[b + 11], packed[b + 12]),
                    indexTip = AnchorPoint(packed[b + 13], packed[b + 14]),
                    heartCenter = AnchorPoint(packed[b + 15], packed[b + 16]),
                    gesture = HandGesture.fromCode(packed[b + 17].toInt()),
                    gestureConfidence = packed[b + 18],
                )
            }
            return out
        }
    }
}
