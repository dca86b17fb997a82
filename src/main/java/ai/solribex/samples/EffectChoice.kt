/*
 * Immutable value pairing a nullable key and a name, with makeupFilter defaulting to null;
 * equality compares all three fields.
 */
package ai.solribex.samples

data class EffectChoice(val key: String?, val name: String, val makeupFilter: String? = null)
