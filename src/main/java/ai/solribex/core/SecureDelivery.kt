package ai.solribex.core

import android.content.Context

/**
 * Makes the native payload available. This build ships it as the plain library "solribex"
 * (BuildConfig.ENCRYPTED_DELIVERY is false), so loading it is System.loadLibrary.
 */
internal object SecureDelivery {
    @Volatile private var loaded = false

    /** Loads the payload once; false when it cannot be loaded. */
    @Synchronized
    fun load(context: Context): Boolean {
        if (!loaded) loaded = runCatching { System.loadLibrary("solribex") }.isSuccess
        return loaded
    }

    /** Whether [load] has already made the payload available. */
    fun ready(): Boolean = loaded
}
