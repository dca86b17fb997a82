package ai.solribex.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/** Per device+Android build cache for live tracker tuning results. */
internal object TuneCache {
    /**
     * Changing device model or SDK level produces a new key, which misses any earlier result.
     */
    val key: String = "best-${Build.MODEL}-${Build.VERSION.SDK_INT}-v3"
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("solribex-tracker", Context.MODE_PRIVATE)
}
