package ai.solribex.core

/** A point in normalized image coordinates (0..1), as unpacked by [FaceAnchor] and [HandAnchor]. */
data class AnchorPoint(val x: Float, val y: Float)
