package ai.solribex.core

/** A box in normalized image coordinates (0..1), given by its four edges. */
data class NormalizedRect(val left: Float, val top: Float, val right: Float, val bottom: Float)
