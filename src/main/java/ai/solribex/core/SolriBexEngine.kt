/*
 * Wraps a native beauty engine in a public Kotlin API, forwarding nearly every setting and frame
 * call straight to one internal delegate that holds the engine state. The façade keeps only two
 * things of its own: a lazily created RGBA upload bridge and a snapshot of the last frame produced
 * by processRgba. Every processing path clears that snapshot first, so captureFrame returns it
 * only while processRgba was the most recent call. Otherwise captureFrame reads the frame back
 * through the delegate. Makeup strengths are checked for finiteness and clamped here before
 * crossing to the delegate, while most other values pass through unchanged.
 */
package ai.solribex.core

import ai.solribex.core.verify.PassTap
import android.content.Context
import android.graphics.Bitmap
import java.io.IOException
import org.json.JSONException

/**
 * SolriBex public façade. Delegates every operation to the internal native
 * engine.
 */
public class SolriBexEngine(context: Context) {
    /**
     * Created with the engine and never replaced; every getter below reads live delegate state, so
     * the façade caches nothing for those properties.
     */
    private val delegate = NativeSolriBexEngine(context)
    /**
     * Null until the first processRgba call, then reused for every later call; it is closed and
     * dropped only when release succeeds.
     */
    private var rgbaBridge: RgbaBridge? = null
    /**
     * Only processRgba sets this; every other process method, resetSmoothing and a successful
     * release clear it.
     */
    private var rgbaSnapshot: RgbaImage? = null

    /** Current skin-retouching parameters. */
    public var skin: SkinParams = SkinParams()
        set(value) {
            // The field is stored before the push, so the getter returns the new value even if the
            // delegate call throws.
            field = value
            delegate.setSkin(value)
        }

    /** Current face-reshape parameters. */
    public var face: FaceParams = FaceParams()
        set(value) {
            // setFaceParams also reaches delegate.setFace but skips this field, so after calling
            // it this property can report older parameters than the engine is using.
            field = value
            delegate.setFace(value)
        }

    /** Opt-in diagnostic flag for lip rendering. */
    public var debugLipFull: Boolean
        get() = delegate.debugLipFull
        set(value) {
            delegate.debugLipFull = value
        }

    /** Opt-in diagnostic: keep the lip input for [captureLipInput]. */
    public var debugCaptureLipInput: Boolean
        get() = delegate.debugCaptureLipInput
        set(value) {
            delegate.debugCaptureLipInput = value
        }

    /** Last processed frame cost in milliseconds. */
    public val lastCostMs: Float
        get() = delegate.lastCostMs

    /** Duration of the last detection pass in milliseconds. */
    public val lastDetectMs: Float
        get() = delegate.lastDetectMs

    /** Detector delegate currently in use. */
    public fun getDetectDelegate(): String =
        delegate.detectDelegate

    /** True when the latest processed frame contains a detected face. */
    public val faceDetected: Boolean
        get() = delegate.faceDetected

    /** Number of faces detected on the latest processed frame. */
    public val faceCount: Int
        get() = delegate.faceCount

    /** Maximum number of faces SolriBex tracks. */
    public var maxFaces: Int
        get() = delegate.maxFaces
        set(value) {
            delegate.maxFaces = value
        }

    /** Frame-processing budget in milliseconds. */
    public var frameBudgetMs: Float
        get() = delegate.frameBudgetMs
        set(value) {
            delegate.frameBudgetMs = value
        }

    /** Face limit currently in effect. */
    public fun getActiveFaceLimit(): Int =
        delegate.faceLimit

    /**
     * Internal hook with no backing field; reads and writes go straight to the delegate.
     */
    internal var faceSourceOverride: FaceSource?
        get() = delegate.faceSourceOverride
        set(value) {
            delegate.faceSourceOverride = value
        }

    internal var passTap: PassTap?
        get() = delegate.passTap
        set(value) {
            delegate.passTap = value
        }

    /** Set the basic beauty levels. */
    internal fun setBeauty(
        smoothing: Float,
        brightening: Float,
        rosiness: Float,
    ) {
        delegate.setBeauty(smoothing, brightening, rosiness)
    }

    /** Apply face-reshape parameters without storing them in [face]. */
    internal fun setFaceParams(face: FaceParams) {
        // The stored face property is left as it was, so later reads of face do not reflect these
        // values.
        delegate.setFace(face)
    }

    /** Apply skin-detail parameters. */
    internal fun setSkinParams(skin: SkinParams) {
        // The skin property setter uses delegate.setSkin, while this uses setSkinDetails and does
        // not update the stored skin value.
        delegate.setSkinDetails(skin)
    }

    /** Light makeup; same as [setMakeup]. */
    internal fun setLightMakeup(id: String?, strength: Float) {
        delegate.setMakeup(id, strength)
    }

    /**
     * Unlike setBlush, setEyebrow and setEyeMakeup, strength is forwarded without a finiteness
     * check or clamping.
     */
    public fun setMakeup(id: String?, strength: Float) {
        delegate.setMakeup(id, strength)
    }

    /**
     * Apply solid-color lipstick. [rgba] is RGBA in 0..1 and [strength]
     * controls opacity on the same scale. Values outside 0..1 are clamped
     * before crossing the native boundary.
     */
    public fun setLipstick(rgba: FloatArray?, strength: Float) {
        // A null rgba skips validation and is forwarded as null. A non-null array must have
        // exactly four finite entries, because coerceIn would pass NaN through unchanged.
        rgba?.let {
            require(it.size == 4 && it.all { value -> value.isFinite() }) {
                "rgba must be 4 finite floats"
            }
        }
        require(strength.isFinite()) { "strength must be finite" }
        // A fresh array is built, so the caller's array is never modified; for example [1.2, -0.1,
        // 0.5, 1.0] becomes [1.0, 0.0, 0.5, 1.0].
        val safeRgba = rgba?.let { FloatArray(4) { index -> it[index].coerceIn(0f, 1f) } }
        delegate.setLipstick(safeRgba, strength.coerceIn(0f, 1f))
    }

    /**
     * A finite strength such as 1.7 is sent as 1.0, and -0.3 as 0.0; NaN or infinity throws
     * IllegalArgumentException before the delegate is called.
     */
    public fun setBlush(id: String?, strength: Float) {
        require(strength.isFinite()) { "strength must be finite" }
        delegate.setBlush(id, strength.coerceIn(0f, 1f))
    }

    public fun setEyebrow(id: String?, strength: Float) {
        require(strength.isFinite()) { "strength must be finite" }
        delegate.setEyebrow(id, strength.coerceIn(0f, 1f))
    }

    public fun setEyeMakeup(id: String?, strength: Float) {
        require(strength.isFinite()) { "strength must be finite" }
        delegate.setEyeMakeup(id, strength.coerceIn(0f, 1f))
    }

    /** Current eye-makeup parameters. */
    public var eyeMakeup: EyeMakeupParams
        get() = delegate.eyeMakeup
        set(value) {
            delegate.eyeMakeup = value
        }

    /**
     * Strength is forwarded as given, with no check or clamping here.
     */
    public fun setFilter(id: String?, strength: Float) {
        delegate.setFilter(id, strength)
    }

    /** Register a PNG lookup-table filter under [id]. */
    @Throws(IOException::class)
    public fun registerFilter(id: String, png: ByteArray) {
        delegate.registerFilter(id, png)
    }

    /** Set virtual-background blur strength. */
    public fun setVirtualBackgroundBlur(strength: Float) {
        delegate.setVirtualBackgroundBlur(strength)
    }

    /** Use a bitmap as the virtual background. */
    public fun setVirtualBackgroundImage(bitmap: Bitmap?) {
        delegate.setVirtualBackgroundImage(bitmap)
    }

    /** Use a caller-owned texture as the virtual background. */
    @JvmOverloads
    public fun setVirtualBackgroundTexture(
        textureId: Int,
        width: Int,
        height: Int,
        isOes: Boolean = false,
        transformMatrix: FloatArray? = null,
    ) {
        // The texture remains caller-owned, as the doc comment says, so it must stay valid for as
        // long as the delegate may sample it.
        delegate.setVirtualBackgroundTexture(textureId, width, height, isOes, transformMatrix)
    }

    public fun clearVirtualBackground() {
        delegate.clearVirtualBackground()
    }

    public fun setChromaKey(value: ChromaKeyParams) {
        delegate.chromaKey = value
    }

    public fun getChromaKey(): ChromaKeyParams = delegate.chromaKey

    public fun setSegmentationModelPath(path: String?) {
        delegate.setSegmentationModelPath(path)
    }

    public fun setStudioLighting(value: StudioLightingParams) {
        delegate.studioLighting = value
    }

    public fun getStudioLighting(): StudioLightingParams = delegate.studioLighting

    public fun setLowLightEnhance(value: LowLightParams) {
        delegate.lowLightEnhance = value
    }

    public fun getLowLightEnhance(): LowLightParams = delegate.lowLightEnhance

    public fun setSticker(path: String?) {
        delegate.setSticker(path)
    }

    public fun clearSticker() {
        delegate.clearSticker()
    }

    public fun setFaceAnchorListener(listener: ((List<FaceAnchor>) -> Unit)?) {
        delegate.setFaceAnchorListener(listener)
    }

    public fun setHandBundle(path: String?) {
        delegate.setHandBundle(path)
    }

    public fun setHandAnchorListener(listener: ((List<HandAnchor>) -> Unit)?) {
        delegate.setHandAnchorListener(listener)
    }

    /** Process a 2D texture with the native default timestamp. */
    public fun process(textureId: Int, width: Int, height: Int): Int {
        // The snapshot is cleared before processing, so a later captureFrame reads from the
        // delegate rather than returning an older processRgba result.
        rgbaSnapshot = null
        return delegate.process(textureId, width, height)
    }

    /** Process a 2D texture and return the output texture id. */
    @JvmOverloads
    public fun processTexture(
        textureId: Int,
        width: Int,
        height: Int,
        rotation: Int = 0,
        mirrorH: Boolean = false,
        mirrorV: Boolean = false,
        timestampNs: Long = -1L,
    ): Int {
        rgbaSnapshot = null
        // Both processTexture and processOes route to the same delegate call; this path passes
        // false for the OES flag and no transform matrix, so rotation and mirroring are the only
        // geometry controls.
        return delegate.processTexture(
            textureId,
            width,
            height,
            false,
            null,
            rotation,
            mirrorH,
            mirrorV,
            timestampNs,
        )
    }

    /** Process an OES camera texture and return the output texture id. */
    @JvmOverloads
    public fun processOes(
        oesTextureId: Int,
        width: Int,
        height: Int,
        transformMatrix: FloatArray? = null,
        rotation: Int = 0,
        mirrorH: Boolean = false,
        mirrorV: Boolean = false,
        timestampNs: Long = -1L,
    ): Int {
        rgbaSnapshot = null
        // This path passes true and the caller's optional transform matrix; a null matrix is
        // forwarded as null.
        return delegate.processTexture(
            oesTextureId,
            width,
            height,
            true,
            transformMatrix,
            rotation,
            mirrorH,
            mirrorV,
            timestampNs,
        )
    }

    /** Process a packed YUV frame and return the processed frame. */
    @JvmOverloads
    @Throws(Exception::class)
    public fun processYuv(
        data: ByteArray,
        format: PixelFormat,
        width: Int,
        height: Int,
        rotation: Int = 0,
        mirrorH: Boolean = false,
        mirrorV: Boolean = false,
        timestampNs: Long,
        restoreOrientation: Boolean = false,
    ): YuvFrame {
        rgbaSnapshot = null
        // use closes the PixelTransfer after the delegate call returns or throws; the YUV methods
        // and processRgba all follow this pattern.
        return PixelTransfer().use {
            delegate.processYuv(
                data, format, width, height, rotation, mirrorH, mirrorV,
                timestampNs, restoreOrientation,
            )
        }
    }

    /** Process a packed YUV frame and return the output texture id. */
    @JvmOverloads
    @Throws(Exception::class)
    public fun processYuvToTexture(
        data: ByteArray,
        format: PixelFormat,
        width: Int,
        height: Int,
        rotation: Int = 0,
        mirrorH: Boolean = false,
        mirrorV: Boolean = false,
        timestampNs: Long = -1L,
    ): Int {
        rgbaSnapshot = null
        return PixelTransfer().use {
            delegate.processYuvToTexture(
                data, format, width, height, rotation, mirrorH, mirrorV, timestampNs,
            )
        }
    }

    /** Process a planar YUV frame given as separate Y, U and V planes. */
    @JvmOverloads
    @Throws(Exception::class)
    public fun processYuvPlanes(
        y: ByteArray,
        yStride: Int,
        u: ByteArray,
        uStride: Int,
        uPixelStride: Int,
        v: ByteArray,
        vStride: Int,
        vPixelStride: Int,
        width: Int,
        height: Int,
        outputFormat: PixelFormat = PixelFormat.NV21,
        rotation: Int = 0,
        mirrorH: Boolean = false,
        mirrorV: Boolean = false,
        timestampNs: Long,
        restoreOrientation: Boolean = false,
    ): YuvFrame {
        rgbaSnapshot = null
        return PixelTransfer().use {
            delegate.processYuvPlanes(
                y, yStride, u, uStride, uPixelStride, v, vStride, vPixelStride,
                width, height, outputFormat, rotation, mirrorH, mirrorV,
                timestampNs, restoreOrientation,
            )
        }
    }

    /**
     * Process caller-owned tightly packed RGBA pixels. Dimensions must be in
     * 1..4096 and [data] must hold exactly width * height * 4 bytes.
     */
    @Throws(Exception::class)
    public fun processRgba(
        data: ByteArray,
        width: Int,
        height: Int,
        timestampNs: Long,
    ): RgbaImage {
        // Width and height must be 1..4096, and the array must hold exactly width * height * 4
        // bytes. For example, a 2x3 image needs 24 bytes. At the 4096x4096 limit this is
        // 67,108,864, which still fits in an Int.
        require(width in 1..4096 && height in 1..4096 &&
            data.size == width * height * 4 && timestampNs >= 0L)
        // The GL-thread check and frame discard run before the snapshot is cleared, so a call that
        // fails on these checks leaves any earlier snapshot in place.
        delegate.requireGlThread(); delegate.discardFrame()
        rgbaSnapshot = null
        PixelTransfer().use {
            // The bridge is created only on first use and then kept in the field for later calls.
            val bridge = rgbaBridge ?: RgbaBridge().also { rgbaBridge = it }
            val input = bridge.upload(data, width, height)
            val output = delegate.process(input, width, height, timestampNs)
            // If the delegate reports an invalid frame, this throws IllegalStateException before
            // any snapshot is stored, so rgbaSnapshot stays null.
            check(delegate.frameValid) { "Frame processing failed; release before retrying" }
            // When the delegate showed the original frame, the result is a copy of the caller's
            // input and no GPU readback happens; otherwise the output is read back from the
            // delegate.
            val frame = if (delegate.showedOriginal) {
                RgbaImage(width, height, data.copyOf())
            } else {
                delegate.captureRgba(output, width, height)
            }
            // Keep a private copy so captureFrame() can return it without a GPU read.
            rgbaSnapshot = RgbaImage(width, height, frame.data.copyOf())
            // The caller gets one array and the snapshot holds a separate copy, so changes the
            // caller makes to the returned data cannot alter what captureFrame later returns.
            return frame
        }
    }

    /** Capture the most recent frame, preferring the [processRgba] snapshot. */
    @Throws(Exception::class)
    public fun captureFrame(): RgbaImage {
        // The GL-thread check runs even when a snapshot exists, so captureFrame must always be
        // called on the GL thread.
        delegate.requireGlThread()
        val snapshot = rgbaSnapshot
        if (snapshot != null) {
            // Each call returns a new copy, so repeated captures stay identical even if earlier
            // results are modified.
            return RgbaImage(snapshot.width, snapshot.height, snapshot.data.copyOf())
        }
        return PixelTransfer().use {
            checkNotNull(delegate.captureFrame()) { "No valid frame to capture" }
        }
    }

    /** Show the unprocessed frame instead of the beautified one. */
    public fun setShowOriginal(value: Boolean) {
        delegate.showOriginal = value
    }

    /** Read back a texture owned by the current GL context as a bitmap. */
    public fun captureTexture(textureId: Int, width: Int, height: Int): Bitmap? =
        delegate.captureTexture(textureId, width, height)

    /** Last-computed lip mask. */
    public fun captureLipMask(): Bitmap? =
        delegate.captureLipMask()

    /** Lip input captured from the current frame. */
    public fun captureLipInput(): Bitmap? =
        delegate.captureLipInput()

    /** Lip diagnostic JSON. */
    @Throws(JSONException::class)
    public fun captureLipDebugJson(): String? =
        delegate.captureLipDebugJson()

    /** Reset temporal smoothing state. */
    public fun resetSmoothing() {
        delegate.resetSmoothing()
        // The snapshot is cleared after the delegate reset, so captureFrame then reads from the
        // delegate.
        rgbaSnapshot = null
    }

    /** Release native and GL resources. */
    public fun release() {
        // Façade-owned resources are freed only when the delegate reports a successful release;
        // otherwise the bridge and snapshot are kept.
        if (delegate.release()) {
            rgbaBridge?.close(); rgbaBridge = null; rgbaSnapshot = null
        }
    }

    public companion object {
        public const val VERSION: String = "1.4.5"

        @JvmStatic
        public val version: String
            get() = VERSION

        /** Check whether the current device is supported. */
        @JvmStatic
        public fun isSupported(): Boolean = NativeSolriBexEngine.isSupported
    }
}
