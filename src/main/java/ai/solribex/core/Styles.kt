/*
 * Holds a fixed table of makeup style presets, each built from positional arguments and looked up
 * by a lowercase name. Callers share one read-only map, which Kotlin builds when the object is
 * first accessed.
 */
package ai.solribex.core

/** Named makeup style presets. */
object Styles {
    /**
     * Iteration follows the insertion order written here. A lookup with an unknown or differently
     * cased name returns null rather than throwing, so callers must handle that case. Some presets
     * pass null as their first argument.
     */
    val ALL: Map<String, MakeupStyle> = mapOf(
        "dawn" to MakeupStyle(1, 0.9f, 1, 0.9f, 1, 0.5f, 1, 0.9f, 0.6f),
        "glow" to MakeupStyle(23, 1.0f, 21, 0.75f, 19, 0.6f, 21, 0.8f, 0.7f),
        "dew" to MakeupStyle(22, 0.9f, 20, 0.65f, 18, 0.45f, 20, 0.8f, 0.7f),
        "breeze" to MakeupStyle(20, 0.8f, 18, 0.9f, 16, 0.65f, 18, 1.0f, 0.5f),
        "dusk" to MakeupStyle(14, 1.0f, 11, 1.0f, 11, 0.5f, 11, 1.0f, 1.0f),
        "neon" to MakeupStyle(null, 1.0f, 3, 0.85f, 3, 0.5f, 3, 0.85f, 0.8f),
        "autumn" to MakeupStyle(13, 1.0f, 10, 1.0f, 10, 0.5f, 10, 1.0f, 1.0f),
        "ripple" to MakeupStyle(15, 0.9f, 12, 0.9f, 12, 0.5f, 12, 0.9f, 0.4f),
        "velvet" to MakeupStyle(16, 0.85f, 13, 0.85f, 13, 0.5f, 13, 0.85f, 0.6f),
        "haze" to MakeupStyle(17, 1.0f, 14, 1.0f, 14, 0.5f, 14, 1.0f, 0.7f),
        "ember" to MakeupStyle(18, 1.0f, 16, 1.0f, 10, 0.6f, 16, 0.9f, 0.8f),
        "frost" to MakeupStyle(19, 0.8f, 17, 0.8f, 12, 0.6f, 17, 0.9f, 0.9f),
        "cloud" to MakeupStyle(21, 1.0f, 19, 0.95f, 17, 0.5f, 19, 0.75f, 0.3f),
        "shade" to MakeupStyle(23, 1.0f, 21, 0.75f, 19, 0.6f, 22, 0.8f, 0.6f),
        "ink" to MakeupStyle(null, 1.0f, 15, 1.0f, 15, 0.6f, 15, 1.0f),
        "mist" to MakeupStyle(14, 0.9f, 22, 1.0f, 8, 0.55f, 3, 0.9f, 0.9f),
        "blush" to MakeupStyle(6, 0.9f, 2, 0.8f, 7, 0.45f, 18, 0.85f, 0.8f),
        "flame" to MakeupStyle(13, 0.4f, 7, 0.75f, 9, 0.6f, 17, 0.9f, 0.8f),
        "twilight" to MakeupStyle(4, 0.8f, 5, 0.9f, 6, 0.55f, 13, 0.95f, 0.85f),
        "sunset" to MakeupStyle(7, 0.8f, 6, 0.7f, 7, 0.5f, 21, 0.75f, 0.8f),
        "iris" to MakeupStyle(11, 0.6f, 4, 0.7f, 15, 0.5f, 23, 0.8f, 0.7f),
    )
}
