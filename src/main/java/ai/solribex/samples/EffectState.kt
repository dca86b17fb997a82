/*
 * Holds every user-visible beauty setting as one immutable value: numeric strengths live in a key
 * map clamped to 0..1, and style, filter, makeup parts, sticker and low light are nullable keys.
 * Every change goes through a with* or select method that rebuilds the state with the private
 * constructor, so clamping runs again on each copy, and most catalog-backed keys are checked
 * against EffectCatalog before they are stored. selectStyle and withValue keep filter intensity
 * tied to makeup strength while filterFollowsMakeup is set. save writes the state into a Bundle,
 * and restore reads it back, checking keys and tracking values again and returning a fallback
 * state when the saved arrays are missing or mismatched.
 */
package ai.solribex.samples

import android.os.Bundle

/**
 * The whole set of user-visible beauty parameters in one value.
 *
 * Numeric parameters are kept by key, so a new effect needs a new key rather
 * than a new field here.
 *
 * Immutable: every `with*` method returns a copy.
 */
class EffectState private constructor(
    values: Map<String, Float>,
    /** Makeup style key, null = none. */
    val style: String?,
    /** Color-grade filter key, null = none. */
    val filter: String?,
    /** How many faces are processed. */
    val maxFaces: Int,
    /** The app's frame clock, ms. */
    val frameBudgetMs: Float,
    /**
     * True while [filter]'s intensity is bound to the makeup strength by a
     * style choice. While true, turning [makeup] moves the filter with it;
     * manually grading the filter clears it.
     */
    val filterFollowsMakeup: Boolean = false,
    /** Color-replacement lipstick key (`EffectCatalog.lipsticks`), null = none. */
    val lipstick: String? = null,
    /** Cheek-blush key (`EffectCatalog.blushes`), null = none. */
    val blush: String? = null,
    /** Eyebrow key (`EffectCatalog.eyebrows`), null = none. */
    val eyebrow: String? = null,
    /** Eye-makeup key (`EffectCatalog.eyeMakeups`), null = none. */
    val eyeMakeup: String? = null,
    /** Face sticker asset key, null = none. */
    val sticker: String? = null,
    /** Whether the anchored HUD overlay is on. Independent of [sticker]. */
    val anchorHud: Boolean = false,
    /** Low-light key (`EffectCatalog.lowLights`), null = none. */
    val lowLight: String? = null,
) {
    // Copy of the caller's map with every value clamped to 0..1; non-finite values become 0.
    private val values: Map<String, Float> =
        values.mapValues { (_, v) ->
            if (v.isFinite()) v.coerceIn(0f, 1f) else 0f
        }

    /** Any parameter by key: the stored value, else the catalog neutral, else a built-in default (0 if none). */
    fun value(key: String): Float =
        values[key]
            ?: EffectCatalog.parameters.firstOrNull { it.key == key }?.neutral
            ?: when (key) {
                "backgroundBlur" -> 0.7f
                "studioStrength" -> 1f
                "lowLightStrength" -> 1f
                "filterIntensity" -> 0.5f
                "makeup" -> 0.4f
                "blushStrength" -> 0.5f
                "eyebrowStrength" -> 0.58f
                "eyeMakeupStrength" -> 0.75f
                "chromaSimilarity" -> 0.4f
                "chromaSmoothness" -> 0.1f
                "chromaSpill" -> 0.35f

                else -> if (key.startsWith("lipstick:")) 0.6f else 0f
            }

    /**
     * Stores one parameter by key, creating the entry if it is new; the constructor then clamps
     * it, so withValue("smooth", 1.4f) reads back as 1.0 and a NaN reads back as 0.
     */
    fun withValue(
        key: String,
        value: Float,
    ): EffectState {
        // When makeup is written while the filter follows makeup, filterIntensity gets the same
        // raw value in the same copy, so makeup 0.8 also sets filterIntensity 0.8. Both values are
        // clamped afterwards by the constructor.
        val nextValues =
            values + (key to value) +
                (if (key == "makeup" && filterFollowsMakeup) mapOf("filterIntensity" to value) else emptyMap())
        // The binding survives any write except one to filterIntensity itself. After that write,
        // later makeup changes no longer move the filter until a style is selected again.
        return EffectState(nextValues, style, filter, maxFaces, frameBudgetMs, filterFollowsMakeup && key != "filterIntensity", lipstick, blush, eyebrow, eyeMakeup, sticker, anchorHud, lowLight)
    }

    /**
     * Builds a state from the six basic strengths and a style, with no filter, two faces and the
     * same 33.333332 ms budget the factories use. Parameters that are not in the map, such as
     * filterIntensity, resolve through value() fallbacks.
     */
    constructor(
        smooth: Float,
        white: Float,
        rosy: Float,
        slim: Float,
        eyes: Float,
        makeup: Float,
        style: String?,
    ) : this(
        mapOf(
            "smooth" to smooth,
            "white" to white,
            "rosy" to rosy,
            "slim" to slim,
            "eyes" to eyes,
            "makeup" to makeup,
        ),
        style = style,
        filter = null,
        maxFaces = 2,
        frameBudgetMs = 33.333332f,
    )

    // Read-only convenience accessors. Writes go through [withValue].
    val smooth: Float get() = value("smooth")
    val white: Float get() = value("white")
    val rosy: Float get() = value("rosy")
    val slim: Float get() = value("slim")
    val eyes: Float get() = value("eyes")
    val makeup: Float get() = value("makeup")
    /**
     * With no stored or catalog value this reads 0.5, which is the intensity a newly set filter
     * has until a style or slider writes one.
     */
    val filterIntensity: Float get() = value("filterIntensity")

    /** Swap the makeup style (or clear it); other params/filter untouched. */
    fun withStyle(key: String?): EffectState =
        EffectState(values, key, filter, maxFaces, frameBudgetMs, lipstick = lipstick, blush = blush, eyebrow = eyebrow, eyeMakeup = eyeMakeup, sticker = sticker, anchorHud = anchorHud, lowLight = lowLight)

    /**
     * Picking a style switches to its makeup filter and binds the filter
     * intensity to the makeup strength; the neutral choice clears the style and
     * drops a filter that was following it.
     */
    fun selectStyle(choice: EffectChoice?): EffectState {
        // A null choice and a choice whose key is null are both treated as the neutral option. The
        // filter is dropped only if it was following makeup, so a filter the user picked directly
        // stays after the style is cleared.
        if (choice == null || choice.key == null) {
            // Leaving a style with "bind grade to makeup" on would make an
            // unrelated strength slider start recoloring the filter.
            return EffectState(
                values,
                null,
                if (filterFollowsMakeup) null else filter,
                maxFaces,
                frameBudgetMs,
                filterFollowsMakeup = false,
                lipstick = lipstick,
                blush = blush,
                eyebrow = eyebrow,
                eyeMakeup = eyeMakeup,
                sticker = sticker,
                anchorHud = anchorHud,
                lowLight = lowLight,
            )
        }
        // The filter intensity starts at the current makeup strength and follows it from here on.
        val next = values + ("filterIntensity" to makeup)
        // The style's makeupFilter replaces the current filter, and the intensity is seeded from
        // makeup. Example: with makeup at 0.6, the intensity becomes 0.6, and a later
        // withValue("makeup", 0.3) moves both values to 0.3.
        return EffectState(next, choice.key, choice.makeupFilter, maxFaces, frameBudgetMs, filterFollowsMakeup = true, lipstick = lipstick, blush = blush, eyebrow = eyebrow, eyeMakeup = eyeMakeup, sticker = sticker, anchorHud = anchorHud, lowLight = lowLight)
    }

    /** Filter grade (null = none). Overrides whatever the active style set. */
    fun withFilter(key: String?): EffectState =
        EffectState(values, style, key, maxFaces, frameBudgetMs, lipstick = lipstick, blush = blush, eyebrow = eyebrow, eyeMakeup = eyeMakeup, sticker = sticker, anchorHud = anchorHud, lowLight = lowLight)

    /** Color-replacement lipstick (null = off); keys unknown to the catalog clear it. */
    fun withLipstick(key: String?): EffectState {
        // A key missing from EffectCatalog.lipsticks becomes null, so a stale or mistyped key
        // turns the lipstick off instead of being stored. Per-lipstick strengths under "lipstick:"
        // keys stay in the value map either way.
        val safe = key?.takeIf { k -> EffectCatalog.lipsticks.any { it.key == k } }
        // Unlike withStyle and withFilter, this copy passes filterFollowsMakeup through, so
        // changing the lipstick keeps the style binding as it is.
        return EffectState(values, style, filter, maxFaces, frameBudgetMs, filterFollowsMakeup = filterFollowsMakeup, lipstick = safe, blush = blush, eyebrow = eyebrow, eyeMakeup = eyeMakeup, sticker = sticker, anchorHud = anchorHud, lowLight = lowLight)
    }

    /**
     * Works like withLipstick but checks the key against EffectCatalog.blushes. The blush strength
     * is a separate value, blushStrength, and is not touched here.
     */
    fun withBlush(key: String?): EffectState {
        val safe = key?.takeIf { k -> EffectCatalog.blushes.any { it.key == k } }
        return EffectState(values, style, filter, maxFaces, frameBudgetMs, filterFollowsMakeup = filterFollowsMakeup, lipstick = lipstick, blush = safe, eyebrow = eyebrow, eyeMakeup = eyeMakeup, sticker = sticker, anchorHud = anchorHud, lowLight = lowLight)
    }

    /**
     * Checks the key against EffectCatalog.eyebrows. An unknown key clears the eyebrow, and
     * eyebrowStrength is left as it was.
     */
    fun withEyebrow(key: String?): EffectState {
        val safe = key?.takeIf { k -> EffectCatalog.eyebrows.any { it.key == k } }
        return EffectState(values, style, filter, maxFaces, frameBudgetMs, filterFollowsMakeup = filterFollowsMakeup, lipstick = lipstick, blush = blush, eyebrow = safe, eyeMakeup = eyeMakeup, sticker = sticker, anchorHud = anchorHud, lowLight = lowLight)
    }

    /**
     * Checks the key against EffectCatalog.eyeMakeups. An unknown key clears the eye makeup, and
     * eyeMakeupStrength is left as it was.
     */
    fun withEyeMakeup(key: String?): EffectState {
        val safe = key?.takeIf { k -> EffectCatalog.eyeMakeups.any { it.key == k } }
        return EffectState(values, style, filter, maxFaces, frameBudgetMs, filterFollowsMakeup = filterFollowsMakeup, lipstick = lipstick, blush = blush, eyebrow = eyebrow, eyeMakeup = safe, sticker = sticker, anchorHud = anchorHud, lowLight = lowLight)
    }

    /**
     * Stickers have no catalog check here, so any non-blank key other than anchor_hud is stored as
     * given.
     */
    fun withSticker(key: String?): EffectState {
        // Only asset stickers are stored; `anchor_hud` and blank keys clear it.
        val safe = key?.takeIf { it != "anchor_hud" && it.isNotBlank() }
        return EffectState(values, style, filter, maxFaces, frameBudgetMs, filterFollowsMakeup = filterFollowsMakeup, lipstick = lipstick, blush = blush, eyebrow = eyebrow, eyeMakeup = eyeMakeup, sticker = safe, anchorHud = anchorHud, lowLight = lowLight)
    }

    /**
     * Toggles only the HUD flag. Because sticker is kept, a sticker and the HUD can be active
     * together.
     */
    fun withAnchorHud(enabled: Boolean): EffectState =
        EffectState(values, style, filter, maxFaces, frameBudgetMs, filterFollowsMakeup = filterFollowsMakeup, lipstick = lipstick, blush = blush, eyebrow = eyebrow, eyeMakeup = eyeMakeup, sticker = sticker, anchorHud = enabled, lowLight = lowLight)

    /**
     * Checks the key against EffectCatalog.lowLights. An unknown key turns low light off, and
     * lowLightStrength, which defaults to 1, is not changed.
     */
    fun withLowLight(key: String?): EffectState {
        val safe = key?.takeIf { k -> EffectCatalog.lowLights.any { it.key == k } }
        return EffectState(values, style, filter, maxFaces, frameBudgetMs, filterFollowsMakeup = filterFollowsMakeup, lipstick = lipstick, blush = blush, eyebrow = eyebrow, eyeMakeup = eyeMakeup, sticker = sticker, anchorHud = anchorHud, lowLight = safe)
    }

    /**
     * Processed-face count (clamped to 1..4) and frame budget in ms (negative
     * becomes 0, non-finite falls back to the default).
     */
    fun withTracking(
        faces: Int,
        budget: Float,
    ): EffectState =
        EffectState(values, style, filter, maxFaces = faces.coerceIn(1, 4), frameBudgetMs = budget.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 33.333332f, filterFollowsMakeup = filterFollowsMakeup, lipstick = lipstick, blush = blush, eyebrow = eyebrow, eyeMakeup = eyeMakeup, sticker = sticker, anchorHud = anchorHud, lowLight = lowLight)

    /**
     * Keys and values are written as two parallel arrays taken from the same map, so index i of
     * effectValues belongs to index i of effectKeys. restore depends on that pairing. Only values
     * stored in the map are written; the rest keep resolving through value() after a restore.
     */
    fun save(out: Bundle) {
        out.putStringArray("effectKeys", values.keys.toTypedArray())
        out.putFloatArray("effectValues", values.values.toFloatArray())
        out.putString("effectLipstick", lipstick)
        out.putString("effectStyle", style)
        out.putString("effectFilter", filter)
        out.putString("effectBlush", blush)
        out.putString("effectEyebrow", eyebrow)
        out.putString("effectEyeMakeup", eyeMakeup)
        out.putString("effectSticker", sticker)
        out.putBoolean("effectAnchorHud", anchorHud)
        out.putString("effectLowLight", lowLight)
        out.putBoolean("filterFollowsMakeup", filterFollowsMakeup)
        out.putInt("effectFaces", maxFaces)
        out.putFloat("effectBudget", frameBudgetMs)
    }

    /**
     * The companion builds the factory presets and rebuilds a state from a Bundle.
     */
    companion object {
        /**
         * Parameters not listed here, such as backgroundBlur or filterIntensity, are not stored
         * and fall back through value(). Nothing follows makeup because no style is set.
         */
        fun defaults() =
            EffectState(
                mapOf(
                    "smooth" to 0.65f,
                    "white" to 0.35f,
                    "rosy" to 0.10f,
                    "slim" to 0.28f,
                    "cheekV" to 0.22f,
                    "cheekSmall" to 0.15f,
                    "cheekbones" to 0.15f,
                    "lowerJaw" to 0.18f,
                    "eyes" to 0.18f,
                    "eyeCircle" to 0.10f,
                    "nose" to 0.14f,
                    "makeup" to 0.60f,
                    "sharpen" to 0.4f,
                    "delspot" to 0.38f,
                    "removePouch" to 0.45f,
                    "removeNasolabial" to 0.35f,
                    "faceThree" to 0.28f,
                    "eyeBright" to 0.28f,
                    "aegyoSal" to 0.90f,
                    "clarity" to 0.12f,
                ),
                style = null,
                filter = null,
                maxFaces = 2,
                frameBudgetMs = 33.333332f,
            )

        /** The male default effect set; also selects the coral lipstick. */
        fun maleDefaults() =
            EffectState(
                mapOf(
                    "smooth" to 0.65f,
                    "white" to 0.35f,
                    "rosy" to 0.12f,
                    "slim" to 0.24f,
                    "cheekV" to 0.16f,
                    "cheekSmall" to 0.15f,
                    "eyes" to 0.18f,
                    "nose" to 0.14f,
                    "makeup" to 0.60f,
                    "delspot" to 0.48f,
                    "removePouch" to 0.55f,
                    "removeNasolabial" to 0.35f,
                    "faceThree" to 0.18f,
                    "eyeBright" to 0.28f,
                    "aegyoSal" to 0.40f,
                    "sharpen" to 0.22f,
                    "clarity" to 0.06f,
                    "lipstick:coral" to 0.26f,
                ),
                style = null,
                filter = null,
                maxFaces = 2,
                frameBudgetMs = 33.333332f,
                lipstick = "coral",
            )

        /**
         * Returns fallback when saved is null or either array is absent. Otherwise every saved
         * value passes through the constructor again, so out-of-range floats come back clamped.
         */
        fun restore(
            saved: Bundle?,
            fallback: EffectState = defaults(),
        ): EffectState {
            val keys = saved?.getStringArray("effectKeys") ?: return fallback
            val vals = saved.getFloatArray("effectValues") ?: return fallback
            // zip would silently drop the extra entries of the longer array, so a length mismatch
            // discards the whole saved map instead.
            if (keys.size != vals.size) return fallback
            // style and filter are restored as written, without a catalog check, while the makeup
            // keys, sticker and low light go through the same filters as their with* methods.
            // Tracking is set to defaults first and then replaced through withTracking, so a saved
            // face count of 7 becomes 4, a budget of -5 becomes 0, and a NaN budget becomes
            // 33.333332.
            return EffectState(
                values = keys.zip(vals.toList()).toMap(),
                style = saved.getString("effectStyle"),
                filter = saved.getString("effectFilter"),
                // Drop keys the catalog no longer knows.
                lipstick = saved.getString("effectLipstick")?.takeIf { k -> EffectCatalog.lipsticks.any { it.key == k } },
                blush = saved.getString("effectBlush")?.takeIf { k -> EffectCatalog.blushes.any { it.key == k } },
                eyebrow = saved.getString("effectEyebrow")?.takeIf { k -> EffectCatalog.eyebrows.any { it.key == k } },
                eyeMakeup = saved.getString("effectEyeMakeup")?.takeIf { k -> EffectCatalog.eyeMakeups.any { it.key == k } },
                sticker = saved.getString("effectSticker")?.takeIf { it != "anchor_hud" && it.isNotBlank() },
                anchorHud = saved.getBoolean("effectAnchorHud", false),
                lowLight = saved.getString("effectLowLight")?.takeIf { k -> EffectCatalog.lowLights.any { it.key == k } },
                filterFollowsMakeup = saved.getBoolean("filterFollowsMakeup", false),
                maxFaces = 2,
                frameBudgetMs = 33.333332f,
            ).withTracking(
                saved.getInt("effectFaces", 2),
                saved.getFloat("effectBudget", 33.333332f),
            )
        }
    }
}
