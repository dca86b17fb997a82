package ai.solribex.core

import ai.solribex.core.verify.PassId
import ai.solribex.core.verify.PassTap
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.nio.ByteBuffer
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native per-frame renderer.
 *
 * GL calls need a current GL context on the calling thread.
 */
class NativeRenderer(
    context: Context,
    private val registeredFilters: Map<String, ByteArray> = emptyMap(),
) : AutoCloseable {
    init {
        // This runs before the preloads and nativeCreate below.
        check(SecureDelivery.load(context)) { "SolriBex payload is unavailable" }
    }
    private val assets = context.applicationContext.assets
    /** Per-pass capture probe; null disables pass callbacks. */
    var passTap: PassTap? = null
    private val lutAssets by lazy {
        // Holds bare LUT ids without ".png", the same form FilterLuts.resolve is checked against.
        assets.list("solribex/luts")!!.filter { it.endsWith(".png") }
            .map { it.removeSuffix(".png") }.toSet()
    }
    /**
     * One worker thread, so skin decodes run one at a time in submit order.
     */
    private val preloader = Executors.newSingleThreadExecutor { target ->
        Thread(target, "solribex-native-preload")
    }
    // Skin PNG decodes started off the calling thread; consumed by decodeBitmap.
    private val preloaded = HashMap<String, Future<Bitmap?>>()
    init {
        for (name in arrayOf(
            "whiten", "red", "texture_curve", "masks1",
            "masks2", "contour_curve", "eye_brightening_curve",
        )) {
            // Keys are full asset paths, the same form decodeBitmap receives.
            val path = "solribex/skin/" + name + ".png"
            preloaded[path] = preloader.submit(Callable {
                assets.open(path).use { stream -> BitmapFactory.decodeStream(stream) }
            })
        }
    }
    /**
     * Declared after the preload block, so decodes are already queued before the native side is
     * created.
     */
    private var handle: Long = nativeCreate(assets)

    fun prepare() {
        check(handle != 0L)
        nativePrepare(handle)
    }

    /**
     * Renders one frame natively with the given face points and parameters.
     * [extraFaces] carries additional faces' points; null when there are none.
     */
    fun process(
        texture: Int,
        width: Int,
        height: Int,
        points: FloatArray?,
        depth: FloatArray?,
        params: ParamsSnapshot,
        extraFaces: Array<FloatArray>? = null,
    ): Int {
        check(handle != 0L)
        // A null filterName stays null. A requested name is resolved against bundled LUTs and
        // registered filters.
        val resolved = params.filterName?.let { requested ->
            FilterLuts.resolve(requested) { it in lutAssets || it in registeredFilters }
        }
        val packed = ParamsPack.pack(params.copy(filterName = resolved))
        return nativeProcess(handle, texture, width, height, points, depth,
            packed.values, packed.styleKey, packed.filterName, passTap != null, extraFaces)
    }

    fun failure(): String = nativeFailure(handle)

    /** Resets the native smoothing state. */
    fun resetSmoothing() { check(handle != 0L); nativeReset(handle) }

    /**
     * Lip mask readback, un-premultiplied ARGB_8888.
     * Returns null when the native side has no debug texture.
     */
    fun captureLipMask(): Bitmap? = debugTexture(mask = true)

    /** Lip input readback, counterpart of [captureLipMask]. */
    fun captureLipInput(): Bitmap? = debugTexture(mask = false)

    private fun debugTexture(mask: Boolean): Bitmap? {
        val info = nativeDebugTexture(handle, mask) ?: return null
        // info holds texture, width, height.
        return captureTexture(info[0], info[1], info[2])
    }

    /** The lip mask's RGBA, opacity, sigma, box and landmarks as JSON. */
    fun captureLipDebugJson(): String? {
        // Layout: [0] width, [1] height, [2..5] rgba, [6] opacity, [7] sigma, [8..11] box, [12..]
        // landmarks.
        val a = nativeDebugFloats(handle) ?: return null
        return JSONObject()
            .put("version", "fu-lipmask-v1")
            .put("width", a[0].toInt())
            .put("height", a[1].toInt())
            .put("rgba", JSONArray(a.slice(2..5)))
            .put("opacity", a[6])
            .put("sigma", a[7])
            .put("box", JSONArray(a.slice(8..11)))
            .put("landmarks", JSONArray(a.drop(12)))
            .toString()
    }

    fun captureTexture(texture: Int, width: Int, height: Int): Bitmap {
        check(handle != 0L)
        // px must hold width*height*4 bytes, e.g. 720x1280 needs 3,686,400. copyPixelsFromBuffer
        // throws if it is shorter.
        val px = nativeCapture(handle, texture, width, height)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            // Set before the copy so the bytes are taken as straight, not premultiplied, alpha.
            isPremultiplied = false
            copyPixelsFromBuffer(ByteBuffer.wrap(px))
        }
    }

    /** Registered filter bytes for non-bundled LUT ids, else the preloaded or freshly decoded asset. */
    @Suppress("unused")
    private fun decodeBitmap(path: String): Bitmap {
        // Registered bytes apply only to ids with no bundled LUT, so a bundled asset wins on a
        // name clash.
        FilterLuts.idOf(path)
            ?.takeIf { it !in lutAssets }
            ?.let { registeredFilters[it] }
            ?.let { return FilterLuts.decode(it) }
        // Removal means each preload is used once. get() blocks until that decode finishes, and a
        // null result falls through to a fresh decode.
        preloaded.remove(path)?.get()?.let { return it }
        return assets.open(path).use { BitmapFactory.decodeStream(it) }
            ?: error("decode failed: $path")
    }

    /** Native callback after a render pass; forwards it to [passTap]. */
    @Suppress("unused")
    private fun onPass(id: Int, texture: Int, width: Int, height: Int, variant: String) {
        // single throws if no PassId, or more than one, has this id.
        passTap?.capture(PassId.values().single { it.id == id },
            texture, width, height, variant)
    }

    override fun close() {
        if (handle != 0L) {
            // Handle is zeroed so a repeated close skips the native release.
            nativeRelease(handle)
            handle = 0L
        }
        // Wait for pending decodes so their bitmaps can be recycled.
        preloader.shutdown()
        // Queued decodes still finish, and close throws if they take longer than 30 seconds.
        check(preloader.awaitTermination(30, TimeUnit.SECONDS)) {
            "native resource preloader did not stop"
        }
        // Only bitmaps never handed to the native side are left here, since decodeBitmap removes
        // the ones it uses. Failed decodes are skipped.
        preloaded.values.forEach { runCatching { it.get() }.getOrNull()?.recycle() }
        preloaded.clear()
    }

    private external fun nativeCreate(assets: AssetManager): Long
    private external fun nativePrepare(handle: Long)
    private external fun nativeProcess(handle: Long, tex: Int, w: Int, h: Int, points: FloatArray?,
                                       depth: FloatArray?, params: FloatArray?, styleKey: String?,
                                       filterName: String?,
                                       tap: Boolean,
                                       extraFaces: Array<FloatArray>?): Int
    private external fun nativeFailure(handle: Long): String
    private external fun nativeReset(handle: Long)
    private external fun nativeCapture(handle: Long, tex: Int, w: Int, h: Int): ByteArray
    private external fun nativeDebugTexture(handle: Long, mask: Boolean): IntArray?
    private external fun nativeDebugFloats(handle: Long): FloatArray?
    private external fun nativeRelease(handle: Long)

    companion object {
        init { System.loadLibrary("solribex") }
    }
}
