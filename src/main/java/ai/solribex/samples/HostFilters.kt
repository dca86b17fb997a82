package ai.solribex.samples

import ai.solribex.core.FilterLuts
import ai.solribex.core.SolriBexEngine
import android.content.res.AssetManager

/** The filters the app offers: LUTs bundled with the SDK and the app's own under assets/filters. */
internal object HostFilters {
    /** Ids of the SDK's bundled LUTs. */
    fun builtIn(assets: AssetManager): List<String> =
        assets.list("solribex/luts").orEmpty().mapNotNull { FilterLuts.idOf("solribex/luts/$it") }

    /** Ids of the app's own LUT PNGs. */
    fun ids(assets: AssetManager): List<String> =
        assets.list("filters").orEmpty().filter { it.endsWith(".png") }
            .map { it.removeSuffix(".png") }.filter(FilterLuts::validId)

    /** Registers each app filter that is not bundled already with [engine]. */
    fun register(assets: AssetManager, engine: SolriBexEngine) {
        val bundled = builtIn(assets).toSet()
        for (id in ids(assets)) {
            if (id !in bundled) engine.registerFilter(id, assets.open("filters/$id.png").use { it.readBytes() })
        }
    }
}
