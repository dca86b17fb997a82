/*
 * Supplies nanosecond timestamps; SYSTEM reads elapsed realtime, which keeps counting during
 * sleep.
 */
package ai.solribex.core.verify

import android.os.SystemClock

/** Monotonic time seam. */
fun interface Clock {
    fun nowNs(): Long

    companion object {
        val SYSTEM: Clock = Clock { SystemClock.elapsedRealtimeNanos() }
    }
}
