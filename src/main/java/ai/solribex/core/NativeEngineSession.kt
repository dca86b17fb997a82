/*
 * Wraps one native image-processing engine, reached through a handle from nativeCreate, and lets
 * Kotlin code drive it frame by frame. Each frame goes through process, which packs the parameter
 * snapshot into one nativeProcess call and then copies timing and face results out of the returned
 * int array. The set* methods keep the last value sent to native and skip the JNI call when
 * nothing changed. Seven skin PNGs are decoded on a background thread at construction so
 * decodeBitmap can return them without decoding on the calling thread. After close sets the handle
 * to zero, every method that checks the handle throws IllegalStateException.
 */
package ai.solribex.core

import ai.solribex.core.verify.Clock
import ai.solribex.core.verify.PassId
import ai.solribex.core.verify.PassTap

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PerformanceHintManager
import android.util.Log

import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Native engine session. process() == one JNI call.
 */
class NativeEngineSession(
    context: Context,
    private val registeredFilters: Map<String, ByteArray> = emptyMap(),
) : AutoCloseable {

    /**
     * The application context is kept rather than the caller's context, so the session does not
     * hold an Activity alive.
     */
    private val appContext = context.applicationContext

    /**
     * Holds the backend id cached by cacheBackend; the constructor reads it under tuneKey and
     * passes -1 to nativeCreate when nothing is stored yet.
     */
    private val prefs = TuneCache.prefs(context)
    private val tuneKey = TuneCache.key
    /**
     * Typed Any so that fields of this class do not name PerformanceHintManager.Session, which
     * exists only from API 31; every use casts it after an SDK check.
     */
    private var hint: Any? = null
    /**
     * Thread id the current hint session was created for; -1 means no session has been made yet.
     */
    private var hintTid = -1

    internal var clock: Clock = Clock.SYSTEM
    var trackMs = 0f
        private set

    /**
     * Worker thread count reported by native in r[7]; it reads 2 until the first process call.
     */
    var threads = 2
        private set

    var passTap: PassTap? = null
    private val assets = context.applicationContext.assets
    private val preloader = Executors.newSingleThreadExecutor { r ->
        Thread(r, "solribex-native-preload")
    }
    /**
     * Decoding starts as soon as the session is constructed, one PNG at a time on the single
     * preload thread; decodeBitmap takes entries out with remove, and close recycles whatever is
     * left.
     */
    private val preloaded: HashMap<String, Future<Bitmap?>> = HashMap<String, Future<Bitmap?>>().apply {
        for (n in arrayOf("whiten", "red", "texture_curve", "masks1", "masks2", "contour_curve", "eye_brightening_curve")) {
            val path = "solribex/skin/$n.png"
            put(path, preloader.submit(Callable {
                assets.open(path).use { BitmapFactory.decodeStream(it) }
            }))
        }
    }
    /**
     * Computed once, on first use, from the file names under solribex/luts, so "warm.png"
     * becomes the id "warm"; non-PNG files are ignored.
     */
    private val lutAssets: Set<String> by lazy {
        assets.list("solribex/luts")!!
            .filter { it.endsWith(".png") }
            .map { it.removeSuffix(".png") }
            .toSet()
    }

    companion object {
        /**
         * Runs when the class is initialized, which happens before any instance exists, so the
         * library is loaded before nativeCreate runs in a constructor.
         */
        init { System.loadLibrary("solribex") }
        @JvmStatic fun validateSticker(path: String): String? = nativeValidateSticker(path)
        @JvmStatic private external fun nativeValidateSticker(path: String): String?
    }

    @Volatile var detectMs = 0f
        private set
    var initMs = 0f
        private set
    var faceCount = 0
        private set
    var faceDetected = false
        private set
    var trackerPresent = false
        private set
    var faceLimit = 1
        private set

    /**
     * Initialized after assets, prefs and the preloader because property initializers run in
     * declaration order.
     */
    private var handle: Long = nativeCreate(assets, prefs.getInt(tuneKey, -1))
    // One frame at 30 fps, in milliseconds.
    private var frameBudget = 33.333332f
    /**
     * Starts at 1, so setMaxFaces(1) on a fresh session sends nothing to native.
     */
    private var maxFaces = 1
    private var bgMode = 0
    /**
     * Starts at -1, so a first setVirtualBackground(0, 0f) still reaches native even though the
     * mode matches the initial 0.
     */
    private var bgBlur = -1f
    private var segModelPathApplied: String? = null
    private var studioLightingApplied = StudioLightingParams.OFF
    private var chromaKeyApplied = ChromaKeyParams.OFF
    private var lowLightApplied = LowLightParams.OFF
    private var blushIdApplied: String? = null
    private var blushStrengthApplied = 0f
    private var eyebrowIdApplied: String? = null
    private var eyebrowStrengthApplied = 0f
    private var eyeMakeupApplied = EyeMakeupParams.OFF
    private var stickerPathApplied: String? = null
    private var stickerVersionApplied = 0L
    private var faceAnchorEnabledApplied = false
    private var handBundlePathApplied: String? = null
    private var handAnchorEnabledApplied = false

    /**
     * Renders one frame and returns r[0] of the native result. Fields are then filled from fixed
     * slots: r[1] detect time as float bits, r[2] face found, r[3] tracker present, r[4] init
     * time, r[5] track time, r[6] error flag, r[7] threads, r[8] detection-ran flag, r[9] face
     * count and r[10] face limit.
     */
    fun process(
        texture: Int, width: Int, height: Int,
        external: Boolean,
        points: FloatArray?,
        depth: FloatArray?,
        params: ParamsSnapshot,
        timestampNs: Long = -1L,
    ): Int {
        check(handle != 0L)
        val style = params.styleKey?.let(Styles.ALL::get)

        // Resolves the filter name to an id found either in the bundled LUTs or among
        // registeredFilters, and packs that resolved name instead of the raw one.
        val resolvedFilter = params.filterName?.let { FilterLuts.resolve(it) { id -> id in lutAssets || id in registeredFilters } }
        val packed = ParamsPack.pack(params.copy(filterName = resolvedFilter))
        // The last argument picks the frame time. A caller timestamp of 0 or more is passed as it
        // is. With the system clock, -1 is passed. With any other clock, as in tests, its nowNs()
        // is used. For example, timestampNs = -1 and Clock.SYSTEM send -1.
        val r = nativeProcess(handle, texture, width, height, packed.values, packed.styleKey, packed.filterName, passTap != null, external, points, depth,
            when {
                timestampNs >= 0L -> timestampNs
                clock === Clock.SYSTEM -> -1L
                else -> clock.nowNs()
            })
        trackerPresent = r[3] != 0
        // Detection results are only copied when r[8] is set; otherwise the values from the last
        // frame that ran detection stay.
        if (r[8] != 0) {
            // Without a caller timestamp, detectMs changes only when the tracker is present and
            // some effect needs a face: lipstick, a style, a non-identity shape, skin work that
            // needs a face, or blur above 0. With a caller timestamp it is always taken.
            if (timestampNs < 0L) {
                if (trackerPresent && (params.lipstickOn || style != null || !params.shape.isIdentity ||
                        params.skin.needsFace || params.blur > 0f)) {
                    detectMs = Float.fromBits(r[1])
                }
            } else {
                detectMs = Float.fromBits(r[1])
            }
        }
        initMs = Float.fromBits(r[4])
        trackMs = Float.fromBits(r[5])
        if (r[8] != 0) {
            faceDetected = r[2] != 0
            faceCount = r[9]
            faceLimit = r[10]
        }
        // Stats are stored before the error check, so timings from a failed frame stay readable
        // after the exception.
        threads = r[7]
        // nativeError is called while the handle is still valid. The thrown IllegalStateException
        // carries the native message.
        if (r[6] != 0) error("native engine failed: ${nativeError(handle)}")
        return r[0]
    }

    fun setFrameBudget(ms: Float) {
        check(handle != 0L)
        // The field is updated only after the native call returns, so if native throws, the next
        // call with the same value is retried. A 33.333332 request on a fresh session is skipped.
        if (ms != frameBudget) nativeSetFrameBudget(handle, ms).also { frameBudget = ms }
    }

    fun setMaxFaces(value: Int) {
        check(handle != 0L)
        if (value != maxFaces) nativeSetMaxFaces(handle, value).also { maxFaces = value }
    }

    fun setVirtualBackground(mode: Int, blurStrength: Float) {
        check(handle != 0L)
        if (mode != bgMode || blurStrength != bgBlur) {
            nativeSetVirtualBackground(handle, mode, blurStrength)
            bgMode = mode
            bgBlur = blurStrength
        }
    }

    /**
     * Not cached: every call reaches native, because the pixel content can change while width and
     * height stay the same.
     */
    fun setVirtualBackgroundImage(width: Int, height: Int, rgba: ByteArray?) {
        check(handle != 0L)
        nativeSetVirtualBackgroundImage(handle, width, height, rgba)
    }

    fun setVirtualBackgroundTexture(textureId: Int, width: Int, height: Int, isOes: Boolean, stMatrix: FloatArray?) {
        check(handle != 0L)
        nativeSetVirtualBackgroundTexture(handle, textureId, width, height, isOes, stMatrix)
    }

    fun setSegmentationModelPath(path: String?) {
        check(handle != 0L)
        // Paths are compared with ==, so null is a valid value and switching to null sends null to
        // native once.
        if (path != segModelPathApplied) {
            nativeSetSegmentationModelPath(handle, path)
            segModelPathApplied = path
        }
    }

    /**
     * Relies on StudioLightingParams equality; a session starts at OFF, so passing OFF first does
     * nothing.
     */
    fun setStudioLighting(params: StudioLightingParams) {
        check(handle != 0L); if (params == studioLightingApplied) return
        nativeSetStudioLighting(handle, params.bgDim, params.bgDesaturate, params.bgWarmth,
            params.fgLift, params.rimLight, params.rimAngleDeg,
            params.rimColorR, params.rimColorG, params.rimColorB)
        studioLightingApplied = params
    }

    fun setChromaKey(params: ChromaKeyParams) {
        check(handle != 0L); if (params == chromaKeyApplied) return
        nativeSetChromaKey(handle, params.enabled, params.keyColorR, params.keyColorG, params.keyColorB,
            params.similarity, params.smoothness, params.spill)
        chromaKeyApplied = params
    }

    fun setLowLight(params: LowLightParams) {
        check(handle != 0L); if (params == lowLightApplied) return
        nativeSetLowLight(handle, params.enabled, params.strength, params.autoAdapt,
            params.denoise, params.exposure, params.temperature)
        lowLightApplied = params
    }

    fun setSubMakeup(blushId: String?, blushStrength: Float, eyebrowId: String?, eyebrowStrength: Float, eyeMakeup: EyeMakeupParams) {
        check(handle != 0L)
        // All five values must match the last applied set for the call to be skipped; changing any
        // one of them resends the whole set.
        if (blushId == blushIdApplied && blushStrength == blushStrengthApplied &&
            eyebrowId == eyebrowIdApplied && eyebrowStrength == eyebrowStrengthApplied &&
            eyeMakeup == eyeMakeupApplied) return
        nativeSetSubMakeup(handle, blushId, blushStrength, eyebrowId, eyebrowStrength,
            eyeMakeup.id, eyeMakeup.strength, eyeMakeup.eyeshadowScale, eyeMakeup.aegyoSalScale,
            eyeMakeup.contactLensId, eyeMakeup.contactLensScale)
        blushIdApplied = blushId
        blushStrengthApplied = blushStrength
        eyebrowIdApplied = eyebrowId
        eyebrowStrengthApplied = eyebrowStrength
        eyeMakeupApplied = eyeMakeup
    }

    fun setSticker(path: String?, version: Long) {
        check(handle != 0L)
        // The version lets a caller force a reload of the same path, for example after the sticker
        // file was rewritten. A change in either path or version resends.
        if (version == stickerVersionApplied && path == stickerPathApplied) return
        nativeSetSticker(handle, path)
        stickerPathApplied = path
        stickerVersionApplied = version
    }

    fun setFaceAnchorEnabled(enabled: Boolean) {
        check(handle != 0L)
        if (enabled != faceAnchorEnabledApplied) {
            nativeSetFaceAnchorEnabled(handle, enabled)
            faceAnchorEnabledApplied = enabled
        }
    }

    /**
     * Native returns a flat float array, and FaceAnchor.unpackAll turns it into objects.
     */
    fun lastFaceAnchors(): List<FaceAnchor> {
        check(handle != 0L)
        return FaceAnchor.unpackAll(nativeLastFaceAnchors(handle))
    }

    fun setHandBundle(path: String?) {
        check(handle != 0L)
        if (path != handBundlePathApplied) {
            nativeSetHandBundle(handle, path)
            handBundlePathApplied = path
        }
    }

    fun setHandAnchorEnabled(enabled: Boolean) {
        check(handle != 0L)
        if (enabled != handAnchorEnabledApplied) {
            nativeSetHandAnchorEnabled(handle, enabled)
            handAnchorEnabledApplied = enabled
        }
    }

    fun lastHandAnchors(): List<HandAnchor> {
        check(handle != 0L)
        return HandAnchor.unpackAll(nativeLastHandAnchors(handle))
    }

    /**
     * These ingest and capture calls pass straight through with no cached state. Each only checks
     * that the session is still open.
     */
    fun ingestTexture(textureId: Int, width: Int, height: Int, isOes: Boolean, stMatrix: FloatArray?,
                      rotation: Int, mirrorH: Boolean, mirrorV: Boolean): Int {
        check(handle != 0L)
        return nativeIngestTexture(handle, textureId, width, height, isOes, stMatrix, rotation, mirrorH, mirrorV)
    }

    fun ingestYuv(data: ByteArray, format: Int, width: Int, height: Int,
                  rotation: Int, mirrorH: Boolean, mirrorV: Boolean, fullRange: Boolean): Int {
        check(handle != 0L)
        return nativeIngestYuv(handle, data, format, width, height, rotation, mirrorH, mirrorV, fullRange)
    }

    fun ingestYuvPlanes(
        y: ByteArray, yStride: Int,
        u: ByteArray, uStride: Int, uPixelStride: Int,
        v: ByteArray, vStride: Int, vPixelStride: Int,
        width: Int, height: Int,
        rotation: Int, mirrorH: Boolean, mirrorV: Boolean, fullRange: Boolean,
    ): Int {
        check(handle != 0L)
        return nativeIngestYuvPlanes(handle, y, yStride, u, uStride, uPixelStride,
            v, vStride, vPixelStride, width, height, rotation, mirrorH, mirrorV, fullRange)
    }

    /**
     * restoreOrientation is forwarded unchanged, next to the same rotation and mirror flags the
     * ingest calls take.
     */
    fun captureYuv(textureId: Int, width: Int, height: Int, format: Int,
                   rotation: Int, mirrorH: Boolean, mirrorV: Boolean,
                   restoreOrientation: Boolean, fullRange: Boolean): ByteArray {
        check(handle != 0L)
        return nativeCaptureYuv(handle, textureId, width, height, format,
            rotation, mirrorH, mirrorV, restoreOrientation, fullRange)
    }

    /**
     * Unlike the other calls, this does not check the handle before calling native.
     */
    fun drainStats(): String = nativeDrain(handle)

    /**
     * Besides resetting native state, sets the face fields back to the same defaults the
     * constructor gives them, so stale detection results are not shown after a reset.
     */
    fun resetSmoothing() {
        check(handle != 0L)
        nativeReset(handle)
        faceDetected = false
        faceCount = 0
        faceLimit = 1
        detectMs = 0f
        trackerPresent = false
    }

    fun captureRgba(texture: Int, width: Int, height: Int): ByteArray {
        check(handle != 0L)
        return nativeCapture(handle, texture, width, height)
    }

    /** Called from native code to persist the backend choice for the next session. */
    private fun cacheBackend(backend: Int) {
        prefs.edit().putInt(tuneKey, backend).apply()
    }

    /** Cache directory path handed to native code. */
    private fun cacheDir(): String = appContext.cacheDir.absolutePath

    /** Trace callback from native code; never expected here, so it fails loudly. */
    private fun onTensor(kind: String, input: FloatArray, output: Array<FloatArray>) {
        throw IllegalStateException("unexpected trace callback")
    }

    /**
     * Returns false below API 31, where PerformanceHintManager does not exist. A hint session is
     * tied to the thread ids it was made with, so when the calling thread changes, the old session
     * is closed and a new one is made for this tid. 25_000_000 ns is the initial target work time
     * of 25 ms.
     */
    private fun beforeTrack(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val tid = android.os.Process.myTid()
        if (tid != hintTid) {
            hintTid = tid
            (hint as? PerformanceHintManager.Session)?.let(PerformanceHintManager.Session::close)
            val manager = appContext.getSystemService(PerformanceHintManager::class.java)
            hint = manager?.createHintSession(intArrayOf(tid), 25_000_000L)
            Log.i("SolriBex", "performance hint session=${hint != null} tid=$tid " +
                "preferredRate=${manager?.preferredUpdateRateNanos ?: -1L}")
        }
        // False also when the system service or the session could not be created.
        return hint != null
    }

    /**
     * Only reports when a session exists; the duration is in nanoseconds, as
     * reportActualWorkDuration expects.
     */
    private fun afterTrack(durationNs: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (hint as? PerformanceHintManager.Session)?.reportActualWorkDuration(durationNs)
        }
    }

    /** Debug capture of the lip mask texture. */
    fun captureLipMask(): Bitmap? = debugTexture(mask = true)

    /** Debug capture of the lip pass input texture. */
    fun captureLipInput(): Bitmap? = debugTexture(mask = false)

    /**
     * Native returns texture id, width and height as the first three ints, read here by
     * destructuring; a null array gives a null bitmap.
     */
    private fun debugTexture(mask: Boolean): Bitmap? =
        nativeDebugTexture(handle, mask)?.let { (tex, w, h) -> captureTexture(tex, w, h) }

    /** Structured lip debug dump; native supplies the values, Kotlin only serializes.
     *  JSON schema fu-lipmask-v1. */
    @Throws(JSONException::class)
    fun captureLipDebugJson(): String? = nativeDebugFloats(handle)?.let { f ->
        JSONObject()
            .put("version", "fu-lipmask-v1")
            .put("width", f[0].toInt())
            .put("height", f[1].toInt())
            .put("rgba", JSONArray(f.slice(2..5)))
            .put("opacity", f[6])
            .put("sigma", f[7])
            .put("box", JSONArray(f.slice(8..11)))
            .put("landmarks", JSONArray(f.drop(12)))
            .toString()
    }

    /** Reads a texture back into an unpremultiplied ARGB_8888 bitmap. */
    fun captureTexture(texture: Int, width: Int, height: Int): Bitmap {
        check(handle != 0L)
        val rgba = nativeCapture(handle, texture, width, height)
        // The buffer must hold width*height*4 bytes, for example 1,228,800 for 640x480.
        // isPremultiplied is set to false before copying, so the bytes are kept as straight-alpha
        // RGBA.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            isPremultiplied = false
            copyPixelsFromBuffer(ByteBuffer.wrap(rgba))
        }
    }

    @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
    private fun decodeBitmap(path: String): Bitmap {
        // A registered filter is used only when no bundled LUT has that id, so a bundled LUT wins
        // over a registered one with the same name.
        FilterLuts.idOf(path)?.let { id ->
            if (id !in lutAssets && id in registeredFilters) {
                return FilterLuts.decode(registeredFilters.getValue(id))
            }
        }
        // remove hands each preloaded bitmap out at most once, and get() blocks until its decode
        // ends. A second request for the same path, or a decode that gave null, falls through to a
        // fresh decode on this thread.
        val preloadedBitmap = preloaded.remove(path)?.get()
        if (preloadedBitmap != null) return preloadedBitmap
        return checkNotNull(assets.open(path).use { BitmapFactory.decodeStream(it) }) { "decode failed: $path" }
    }

    private fun onPass(id: Int, texture: Int, w: Int, h: Int, surfaceKey: String) {
        // single throws if no PassId, or more than one, has this id. Nothing is captured when
        // passTap is null.
        passTap?.capture(PassId.values().single { it.id == id }, texture, w, h, surfaceKey)
    }

    private external fun nativeCreate(assets: AssetManager, storedBackend: Int): Long
    private external fun nativeProcess(handle: Long, texture: Int, w: Int, h: Int,
                                      params: FloatArray, styleKey: String?,
                                      filterName: String?,
                                      passTap: Boolean,
                                      external: Boolean, points: FloatArray?,
                                      depth: FloatArray?, timeNs: Long): IntArray
    private external fun nativeIngestTexture(handle: Long, textureId: Int, width: Int, height: Int,
        isOes: Boolean, stMatrix: FloatArray?, rotation: Int, mirrorH: Boolean, mirrorV: Boolean): Int
    private external fun nativeIngestYuv(handle: Long, data: ByteArray, format: Int,
        width: Int, height: Int, rotation: Int, mirrorH: Boolean, mirrorV: Boolean, fullRange: Boolean): Int
    private external fun nativeIngestYuvPlanes(
        handle: Long,
        y: ByteArray, yStride: Int,
        u: ByteArray, uStride: Int, uPixelStride: Int,
        v: ByteArray, vStride: Int, vPixelStride: Int,
        width: Int, height: Int,
        rotation: Int, mirrorH: Boolean, mirrorV: Boolean, fullRange: Boolean,
    ): Int
    private external fun nativeCaptureYuv(handle: Long, textureId: Int, width: Int, height: Int,
        format: Int, rotation: Int, mirrorH: Boolean, mirrorV: Boolean, restoreOrientation: Boolean,
        fullRange: Boolean): ByteArray
    private external fun nativeDrain(handle: Long): String
    private external fun nativeSetFrameBudget(handle: Long, ms: Float)
    private external fun nativeSetMaxFaces(handle: Long, maxFaces: Int)
    private external fun nativeSetVirtualBackground(handle: Long, mode: Int, blurStrength: Float)
    private external fun nativeSetVirtualBackgroundImage(handle: Long, width: Int, height: Int, rgba: ByteArray?)
    private external fun nativeSetVirtualBackgroundTexture(
        handle: Long, textureId: Int, width: Int, height: Int, isOes: Boolean, stMatrix: FloatArray?,
    )
    private external fun nativeSetSegmentationModelPath(handle: Long, path: String?)
    private external fun nativeSetStudioLighting(handle: Long,
        bgDim: Float, bgDesaturate: Float, bgWarmth: Float, fgLift: Float,
        rimLight: Float, rimAngleDeg: Float, rimR: Float, rimG: Float, rimB: Float)
    private external fun nativeSetChromaKey(handle: Long, enabled: Boolean,
        keyR: Float, keyG: Float, keyB: Float, similarity: Float, smoothness: Float, spill: Float)
    private external fun nativeSetLowLight(handle: Long, enabled: Boolean, strength: Float,
        autoAdapt: Boolean, denoise: Float, exposure: Float, temperature: Float)
    private external fun nativeSetSubMakeup(handle: Long, blushId: String?, blushStrength: Float, eyebrowId: String?,
                                            eyebrowStrength: Float,
                                            eyeId: String?, eyeStrength: Float,
                                            eyeshadowScale: Float, aegyoSalScale: Float,
                                            contactLensId: String?, contactLensScale: Float)
    private external fun nativeSetSticker(handle: Long, path: String?)
    private external fun nativeSetFaceAnchorEnabled(handle: Long, enabled: Boolean)
    private external fun nativeLastFaceAnchors(handle: Long): FloatArray
    private external fun nativeSetHandBundle(handle: Long, path: String?)
    private external fun nativeSetHandAnchorEnabled(handle: Long, enabled: Boolean)
    private external fun nativeLastHandAnchors(handle: Long): FloatArray
    private external fun nativeReset(handle: Long)
    private external fun nativeCapture(handle: Long, texture: Int, w: Int, h: Int): ByteArray
    private external fun nativeDebugTexture(handle: Long, mask: Boolean): IntArray?
    private external fun nativeDebugFloats(handle: Long): FloatArray?
    private external fun nativeError(handle: Long): String

    /**
     * Can be called more than once: the handle is released only while non-zero and then zeroed.
     * The preloader gets up to 30 s to finish before check throws. Bitmaps still in the map are
     * recycled, and failed decodes are swallowed by runCatching. Bitmaps already handed out by
     * decodeBitmap are not in the map and are not recycled here.
     */
    override fun close() {
        if (handle != 0L) {
            nativeRelease(handle)
            handle = 0L
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (hint as? PerformanceHintManager.Session)?.close()
        }
        hint = null
        preloader.shutdown()
        check(preloader.awaitTermination(30, TimeUnit.SECONDS)) { "native resource preloader did not stop" }
        preloaded.values.forEach { it.runCatching { get() }.getOrNull()?.recycle() }
        preloaded.clear()
    }
    private external fun nativeRelease(handle: Long)
}
