/*
 * Decodes a flat float array of per-face tracking results into FaceAnchor values. Each face takes
 * a fixed 29-float record: an id, a normalized rect, ten 2D anchor points, yaw/pitch/roll, and a
 * last float holding bit flags. unpackAll walks the records by stride offset and builds one
 * instance per complete record.
 */
package ai.solribex.core

data class FaceAnchor(
    val faceId: Int,
    val rect: NormalizedRect,
    // Face anchors
    val foreheadTop: AnchorPoint,
    val browCenter: AnchorPoint,
    val leftEye: AnchorPoint,
    val rightEye: AnchorPoint,
    val eyesCenter: AnchorPoint,
    val noseTip: AnchorPoint,
    val mouthCenter: AnchorPoint,
    val chin: AnchorPoint,
    val leftCheek: AnchorPoint,
    val rightCheek: AnchorPoint,
    // Head pose
    val yaw: Float,
    val pitch: Float,
    val roll: Float,
    // Attribute flags
    val mouthOpen: Boolean,
    val eyeBlink: Boolean,
    val headNod: Boolean
) {
    companion object {
        /**
         * Record length is 1 id + 4 rect + 20 point coordinates (10 points × 2) + 3 pose angles +
         * 1 flags float = 29.
         */
        private const val STRIDE = 29

        fun unpackAll(packed: FloatArray?): List<FaceAnchor> {
            // Null input, or input shorter than one record, gives an empty list rather than a
            // partial face.
            if (packed == null || packed.size < STRIDE) return emptyList()
            // Integer division drops trailing floats, so 60 floats give 2 faces and the last 2
            // floats are ignored.
            val count = packed.size / STRIDE
            val out = ArrayList<FaceAnchor>(count)
            for (i in 0 until count) {
                val o = i * STRIDE
                // The flags float is truncated to Int, with bit 0 for mouthOpen, bit 1 for
                // eyeBlink and bit 2 for headNod, so 5.0 means mouth open and head nod.
                val flags = packed[o + 28].toInt()
                out.add(
                    FaceAnchor(
                        faceId = packed[o].toInt(),
                        rect = NormalizedRect(
                            packed[o + 1], packed[o + 2],
                            packed[o + 3], packed[o + 4]
                        ),
                        foreheadTop = AnchorPoint(packed[o + 5], packed[o + 6]),
                        browCenter = AnchorPoint(packed[o + 7], packed[o + 8]),
                        leftEye = AnchorPoint(packed[o + 9], packed[o + 10]),
                        rightEye = AnchorPoint(packed[o + 11], packed[o + 12]),
                        eyesCenter = AnchorPoint(packed[o + 13], packed[o + 14]),
                        noseTip = AnchorPoint(packed[o + 15], packed[o + 16]),
                        mouthCenter = AnchorPoint(packed[o + 17], packed[o + 18]),
                        chin = AnchorPoint(packed[o + 19], packed[o + 20]),
                        leftCheek = AnchorPoint(packed[o + 21], packed[o + 22]),
                        rightCheek = AnchorPoint(packed[o + 23], packed[o + 24]),
                        yaw = packed[o + 25],
                        pitch = packed[o + 26],
                        roll = packed[o + 27],
                        mouthOpen = flags and 0b001 != 0,
                        eyeBlink = flags and 0b010 != 0,
                        headNod = flags and 0b100 != 0
                    )
                )
            }
            // Faces come back in the same order as their records in the array.
            return out
        }
    }
}
