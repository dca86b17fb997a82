/*
 * Immutable key and name pair whose neutral value defaults to 0f; equality compares all three
 * fields.
 */
package ai.solribex.samples

data class EffectParameter(val key: String, val name: String, val neutral: Float = 0f)
