package ai.solribex.core

import ai.solribex.core.verify.Clock
import ai.solribex.core.verify.TraceRecorder
import android.content.Context
import android.content.res.AssetManager
import android.os.Build
import android.os.PerformanceHintManager
import android.os.SystemClock
import android.util.Log

/**
 * On-device Lite face tracker. All calls must run on ONE thread (the GL pipeline
 * thread); the native tracker inside is not thread-safe.
 */
class NativeFaceTracker(context: Context, backendOverride: Int? = null) : FaceSource {

    /**
     * This check runs before the property initializers below, so nativeCreate is reached only
     * after the payload has loaded.
     */
    init {
        check(SecureDelivery.load(context)) { "SolriBex payload is unavailable" }
    }

    /**
     * The constructing thread becomes the only thread allowed to call the tracker, enforced by
     * checkThread.
     */
    private val owner = Thread.currentThread().id
    private val appContext = context.applicationContext
    private val prefs = TuneCache.prefs(context)
    private val tuneKey = TuneCache.key
    /**
     * -1 means no backend has been cached yet.
     */
    private val stored = prefs.getInt(tuneKey, -1)
    private var handle: Long = nativeCreate(context.assets, stored, backendOverride ?: -1)
    private var hintTid = -1
    private var hint: Any? = null // PerformanceHintManager.Session (API 31+)
    /** Stage-trace sink; null disables tracing. */
    internal var traceRecorder: TraceRecorder? = null
    /** Clock for trace timestamps; SYSTEM lets the native side use its own time. */
    internal var clock: Clock = Clock.SYSTEM
    override val label = "Lite"
    /**
     * An override wins, then a positive cached value, else 2. A cached 0 gives 2 threads yet still
     * counts as tuned.
     */
    var threads = if (backendOverride != null) backendOverride else if (stored > 0) stored else 2
        private set
    var tuned = backendOverride != null || stored >= 0
        private set
    @Volatile
    override var detectMs = 0f
        private set
    /** True once an ADPF HintSession is active. */
    var hintActive = false
        private set

    private var depthValue: FloatArray? = null
    override val depth: FloatArray? get() = depthValue

    private fun checkThread() {
        check(Thread.currentThread().id == owner) { "tracker GL thread changed" }
        check(handle != 0L) { "tracker is released" }
    }

    override fun track(tex: Int, w: Int, h: Int): FloatArray? {
        checkThread()
        // Taken before ensureHint, so creating a hint session counts toward detectMs and the
        // reported duration.
        val t0 = SystemClock.elapsedRealtimeNanos()
        ensureHint()
        try {
            // The native side also returns the detector/landmark tensors when tracing.
            val out = nativeTrack(handle, tex, w, h,
                if (clock === Clock.SYSTEM) -1L else clock.nowNs(),
                traceRecorder != null)
            // Stats slots: [1] thread count, [2] tuned flag, [3] a flag passed to the trace frame.
            val st = out[5] as FloatArray
            threads = st[1].toInt()
            // Tuning that finishes on this frame is cached for the next tracker.
            if (st[2] != 0f && !tuned) cacheBackend(threads)
            tuned = st[2] != 0f
            val faces = out[0] as FloatArray?
            depthValue = out[1] as FloatArray?
            traceRecorder?.let {
                // Copies give the recorder its own snapshots, unaffected by later changes to the
                // returned arrays.
                it.frame(
                    (out[6] as LongArray)[0],
                    out[2] as FloatArray?, out[3] as FloatArray?, out[4] as FloatArray?,
                    faces?.copyOf(), depthValue?.copyOf(), st[3] != 0f)
            }
            // Set only when tracking succeeds, and it includes trace recording time.
            detectMs = (SystemClock.elapsedRealtimeNanos() - t0) / 1e6f
            return faces
        } finally {
            // Report the actual work duration to the hint session.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (hint as? PerformanceHintManager.Session)
                ?.reportActualWorkDuration(SystemClock.elapsedRealtimeNanos() - t0)
        }
    }

    override fun resetTracking() {
        checkThread()
        traceRecorder?.reset()
        nativeReset(handle)
        depthValue = null
    }

    override fun drainStats(): String {
        checkThread()
        return nativeDrain(handle, hintActive)
    }

    private fun cacheBackend(backend: Int) =
        prefs.edit().putInt(tuneKey, backend).apply()

    /**
     * Native tensor callback: detector outputs → regressors/classificators,
     * landmark outputs → landmarks/presence/extra, handed to the trace recorder.
     */
    @Suppress("unused")
    private fun onTensor(kind: String, input: FloatArray, output: Array<FloatArray>) {
        // Every kind other than "detector" is named as landmark output. Output needs at least as
        // many entries as names, and extra entries are dropped.
        val names = if (kind == "detector") arrayOf("regressors", "classificators")
                    else arrayOf("landmarks", "presence", "extra")
        traceRecorder?.tensor(kind, input, names.indices.associate { names[it] to output[it] })
    }

    private fun ensureHint() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val tid = android.os.Process.myTid()
        if (tid == hintTid) return
        // Recorded before the session is created, so a null manager or session is not retried
        // every frame.
        hintTid = tid
        (hint as? PerformanceHintManager.Session)?.close()
        // The previous session is already closed, and a null manager leaves hint null and
        // hintActive false.
        val m = appContext.getSystemService(PerformanceHintManager::class.java)
        // Hint session for the calling thread with a 25 ms work target.
        hint = m?.createHintSession(intArrayOf(tid), 25_000_000L)
        hintActive = hint != null
        Log.i("SolriBex",
            "performance hint session=${hint != null} tid=$tid preferredRate=" +
            (m?.preferredUpdateRateNanos ?: -1L))
    }

    override fun release() {
        // A second release is a no-op from any thread because it returns before the thread check.
        if (handle == 0L) return
        checkThread()
        // The hint session is closed before the native tracker is freed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (hint as? PerformanceHintManager.Session)?.close()
        hint = null
        nativeRelease(handle)
        handle = 0L
        depthValue = null
    }

    companion object {
        init { System.loadLibrary("solribex") }
    }

    private external fun nativeCreate(assets: AssetManager, backend: Int, override: Int): Long
    private external fun nativeTrack(handle: Long, tex: Int, w: Int, h: Int, frame: Long,
                                     trace: Boolean): Array<Any?>
    private external fun nativeReset(handle: Long)
    private external fun nativeDrain(handle: Long, hint: Boolean): String
    private external fun nativeRelease(handle: Long)
}
