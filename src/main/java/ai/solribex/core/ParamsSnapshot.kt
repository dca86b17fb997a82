/*
 * Holds one immutable set of effect parameters with defaults for every value. Equality and hashing
 * are written by hand because the lipstick colour is a FloatArray. That array would otherwise be
 * compared by reference.
 */
package ai.solribex.core

data class ParamsSnapshot(
    val blur: Float = 0f,
    val white: Float = 0f,
    val red: Float = 0f,
    val shape: FaceParams = FaceParams(),
    val skin: SkinParams = SkinParams(),
    val styleKey: String? = null,
    val filterName: String? = null,
    val makeupIntensity: Float = 1f,
    val filterIntensity: Float = 0f,
    val debugLipFull: Boolean = false,
    val debugCaptureLipInput: Boolean = false,
    val lipstickRgba: FloatArray = FloatArray(4),
    val lipstickStrength: Float = 0f,
) {
    /**
     * Needs both a positive strength and a positive alpha; the default all-zero colour makes this
     * false.
     */
    val lipstickOn: Boolean get() = lipstickStrength > 0f && lipstickRgba[3] > 0f

    /**
     * Compares lipstickRgba element by element with contentEquals, so two snapshots with equal
     * colours in separate arrays are equal.
     */
    override fun equals(other: Any?): Boolean = other is ParamsSnapshot &&
        blur == other.blur &&
        white == other.white &&
        red == other.red &&
        shape == other.shape &&
        skin == other.skin &&
        styleKey == other.styleKey &&
        filterName == other.filterName &&
        makeupIntensity == other.makeupIntensity &&
        filterIntensity == other.filterIntensity &&
        debugLipFull == other.debugLipFull &&
        debugCaptureLipInput == other.debugCaptureLipInput &&
        lipstickRgba.contentEquals(other.lipstickRgba) &&
        lipstickStrength == other.lipstickStrength

    /**
     * Hashes the colour with contentHashCode so equal snapshots, as defined by equals, also hash
     * alike.
     */
    override fun hashCode(): Int = listOf(
        blur,
        white,
        red,
        shape,
        skin,
        styleKey,
        filterName,
        makeupIntensity,
        filterIntensity,
        debugLipFull,
        debugCaptureLipInput,
        lipstickRgba.contentHashCode(),
        lipstickStrength,
    ).hashCode()
}
