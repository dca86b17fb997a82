package ai.solribex.samples

import ai.solribex.core.Styles
import android.content.res.AssetManager
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the shipped makeup list, assets/makeup/styles.json: {"styles": [{"key", "name", "filter"}]}
 * in display order, each key a style of Styles.ALL and each filter a bundled LUT id.
 */
internal object MakeupAssets {
    private const val FILE = "makeup/styles.json"

    /** [complete] is false when the file is missing or unreadable, or names an unknown style. */
    class Makeup(val choices: List<EffectChoice>, val complete: Boolean) {
        /** The style keys among [choices]. */
        val keys: Set<String> = choices.mapTo(HashSet()) { it.key!! }
    }

    fun load(assets: AssetManager): Makeup {
        val styles = try {
            JSONObject(assets.open(FILE).bufferedReader().use { it.readText() }).getJSONArray("styles")
        } catch (_: IOException) {
            return Makeup(emptyList(), false)
        } catch (_: JSONException) {
            return Makeup(emptyList(), false)
        }
        // Styles the SDK lacks are left out of the choices.
        val choices = (0 until styles.length()).map { styles.getJSONObject(it) }
            .filter { it.getString("key") in Styles.ALL }
            .map { EffectChoice(it.getString("key"), it.getString("name"), it.optString("filter").ifEmpty { null }) }
        return Makeup(choices, choices.size == styles.length())
    }
}
