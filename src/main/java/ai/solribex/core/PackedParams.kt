/*
 * Holds a flat float vector next to the two string settings that cannot be stored as floats.
 */
package ai.solribex.core

data class PackedParams(
    val values: FloatArray,
    val styleKey: String?,
    val filterName: String?,
)
