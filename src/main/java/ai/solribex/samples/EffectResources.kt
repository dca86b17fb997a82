/*
 * Bundles the style and filter options with an optional makeup issue and derives starting
 * EffectState values from them; stickers and gestures default to the catalog lists.
 */
package ai.solribex.samples

internal data class EffectResources(
    val styles: List<EffectChoice>,
    val filters: List<EffectChoice>,
    val makeupIssue: String? = null,
    val stickers: List<EffectChoice> = EffectCatalog.stickers,
    val gestures: List<EffectChoice> = EffectCatalog.gestures
) {
    fun defaults(): EffectState {
        val base = EffectState.defaults()
        // A makeup issue leaves the style cleared.
        return if (makeupIssue != null) {
            base.selectStyle(null)
        } else {
            // If no style has a non-null key, firstOrNull yields null and the style stays cleared.
            base.selectStyle(styles.firstOrNull { it.key != null })
        }
    }

    fun preset(male: Boolean): EffectState {
        // The male preset ignores styles and makeupIssue.
        return if (male) EffectState.maleDefaults() else defaults()
    }
}
