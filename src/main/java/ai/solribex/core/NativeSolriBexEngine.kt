/*
 * Runs a native beauty session for camera frames and splits its API across threads. Setters can
 * run on any thread and publish immutable snapshots through AtomicReferences and volatile fields.
 * The GL thread reads each snapshot once at the start of process and pushes those settings into a
 * lazily created NativeEngineSession. It submits sticker and background data only when their
 * version counters advance, then records face stats and the output texture for later capture. The
 * texture, YUV and plane entry points first convert or ingest their input, then hand off to
 * process. The first GL call binds the engine to its thread, and release must run on that same
 * thread to reset every applied version and all per-frame state.
 */
package ai.solribex.core

import ai.solribex.core.verify.PassTap
import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.absoluteValue
import org.json.JSONException

/**
 * 美颜引擎：编排 native 会话的 GL 资源。
 *
 * 必须在 GL 线程中调用 [process]；设置参数可从任意线程调用。
 */
public class NativeSolriBexEngine public constructor(context: Context) {

    /**
     * Falls back to the given context when applicationContext returns null. This context is passed
     * to every session that session() creates and is used for the asset lookup in registerFilter.
     */
    private val appContext: Context = context.applicationContext ?: context

    /** 每帧转交给 native 会话的 pass 回调；null 表示不采样。 */
    internal var passTap: PassTap? = null

    /** 内部注入的人脸来源；非 null 时由它提供跟踪结果与深度，并在处理前后保存/恢复 native 状态。 */
    internal var faceSourceOverride: FaceSource? = null

    /** native 引擎会话。GL 上下文具有线程亲和性，本类所有 GL 路径都应在同一线程访问它。 */
    private var session: NativeEngineSession? = null
    /**
     * Set by the first enterGl call and never cleared, not even by release, so the engine stays
     * bound to that thread for its whole lifetime.
     */
    private var glThread: Thread? = null

    /** 处理失败后置 true，之后 [process] 直接透传输入，直到 [release]。 */
    private var failed = false

    /** true 时在授权允许的情况下输出原始画面，美颜链照常运行（检测/锚点照常）。 */
    public var showOriginal: Boolean = false
        set(value) {
            field = value
            // 画面模式变化时立即重新校验一次授权。
            originalCheckedNs = Long.MIN_VALUE
        }

    /** 最近一帧实际呈现的是否为原始画面。 */
    public var showedOriginal: Boolean = false
        /**
         * process sets this to true when the session output equals the input texture, or when
         * showOriginal is on and the license check passes. The YUV paths read it to choose which
         * texture to read back.
         */
        private set

    // GL 线程内写、外线程读；单次读写原子，无需加锁。
    /** 上一帧 [process] 总耗时（毫秒）。 */
    @Volatile public var lastCostMs: Float = 0f
        private set

    /**
     * Copied from the session after each successful frame. It is also copied after a failed frame
     * when the failure happened on the GL thread. resetSmoothing and release reset it to false.
     */
    @Volatile public var faceDetected: Boolean = false
        private set

    /**
     * Updated together with faceDetected and reset to 0 by resetSmoothing and release.
     */
    @Volatile public var faceCount: Int = 0
        private set

    private var statCostSum = 0f
    private var statCostMax = 0f
    private var statCount = 0
    private var statSince = 0L
    /** 累计每帧耗时，每个统计区间记录一次帧数/平均/最大耗时与会话统计，然后开始新区间。 */
    private fun logStats(cost: Float) {
        val nowNs = SystemClock.elapsedRealtimeNanos()
        if (statCount == 0) statSince = nowNs
        statCostSum += cost
        statCostMax = maxOf(statCostMax, cost)
        statCount++
        if (nowNs - statSince < STATS_INTERVAL_NS) return
        // Session stats are read on the owner thread only, as in process's catch block.
        val sessionStats = session?.takeIf { Thread.currentThread() === glThread }?.drainStats().orEmpty()
        Log.i(TAG, "frames=$statCount avg=%.2fms max=%.2fms %s".format(statCostSum / statCount, statCostMax, sessionStats))
        statCostSum = 0f
        statCostMax = 0f
        statCount = 0
    }

    /** 上一帧检测耗时（毫秒）；未创建会话时为 0。 */
    public val lastDetectMs: Float
        get() = session?.detectMs ?: 0f

    /** 检测后端说明：会话存在跟踪器时为 "Lite"，否则为空。 */
    public val detectDelegate: String
        get() = if (session?.trackerPresent == true) "Lite" else ""

    /** 最近一帧输出纹理及其尺寸，供 [captureFrame] 回读。 */
    private var frameTexture = 0
    /**
     * These hold the sizes that process received, which callers have already swapped for 90 and
     * 270 rotations, so captureFrame reads back at the oriented size.
     */
    private var frameWidth = 0
    private var frameHeight = 0

    // 美颜参数整体发布；GL 线程在 `process` 入口一次性捕获。
    private val params = AtomicReference(ParamsSnapshot())
    /**
     * This one map instance is handed to each session created by session(). putIfAbsent in
     * registerFilter keeps only the first of several concurrent registrations of the same id.
     */
    private val registeredFilters = ConcurrentHashMap<String, ByteArray>()

    /**
     * Lock-free read-modify-write. change may run more than once if another thread publishes in
     * between, so it must only build a copy of its argument. Because a retry starts from the fresh
     * snapshot, no field written by a concurrent setter is lost.
     */
    private fun update(change: (ParamsSnapshot) -> ParamsSnapshot) {
        while (true) {
            val current = params.get()
            if (params.compareAndSet(current, change(current))) return
        }
    }

    /** 检测最多几张人脸，钳到 1..[MAX_FACES]。 */
    @Volatile public var maxFaces: Int = 1
        set(value) { field = value.coerceIn(1, MAX_FACES) }

    /** 本帧会话报告的人脸上限；与 [faceCount] 对比可判断是否触顶。 */
    @Volatile public var faceLimit: Int = 1
        private set

    /** 单帧时间预算（毫秒）；非有限值视为 0，负值钳到 0。 */
    @Volatile public var frameBudgetMs: Float = 1000f / 30f
        set(value) { val r = value.absoluteValue; field = if (r <= Float.MAX_VALUE) value.coerceAtLeast(0f) else 0f }

    // 虚拟背景参数独立发布；GL 线程在 process 入口整体拉取，图片/纹理仅在版本变化时提交。

    // 0=关闭 1=模糊 2=静态图 3=外部纹理。
    @Volatile private var bgMode = 0
    /**
     * setVirtualBackgroundBlur keeps this between 0 and 1. It is sent with bgMode on every frame,
     * not only when it changes.
     */
    @Volatile private var bgBlurStrength = 0.7f
    /**
     * rgba holds width*height*4 bytes from copyPixelsToBuffer, or null when the image is cleared.
     * version grows by one on every set, including clears.
     */
    private data class BgImageData(
        val version: Long,
        val width: Int,
        val height: Int,
        val rgba: ByteArray?
    )
    /**
     * Starts at version 0, which equals appliedBgImageVersion, so nothing is uploaded until a
     * setter runs.
     */
    private val bgImage = AtomicReference(BgImageData(0, 0, 0, null))
    /**
     * Only process on the GL thread touches this field. release sets it to 0, so after release a
     * new session receives a published image whose version is above 0 on its first frame.
     */
    private var appliedBgImageVersion = 0L

    /**
     * stMatrix is a 16-element copy of the caller's array, or null. A textureId of 0 means no
     * external background.
     */
    private data class BgTextureData(
        val version: Long,
        val textureId: Int,
        val width: Int,
        val height: Int,
        val isOes: Boolean,
        val stMatrix: FloatArray?
    )
    private val bgTexture = AtomicReference(BgTextureData(0, 0, 0, 0, false, null))
    private var appliedBgTextureVersion = 0L

    /**
     * Blank input is stored as null. The path is sent to the session on every frame.
     */
    private val segModelPath = AtomicReference<String?>(null)
    /**
     * Each of these three is replaced whole by its property setter and forwarded to the session on
     * every frame, including the OFF defaults.
     */
    private val studioLightingRef = AtomicReference(StudioLightingParams.OFF)
    private val chromaKeyRef = AtomicReference(ChromaKeyParams.OFF)
    private val lowLightRef = AtomicReference(LowLightParams.OFF)
    /**
     * process clears this at the start of every call and sets it only after the session returns.
     * So frameValid and the lip captures report nothing for a frame that threw or was passed
     * through early.
     */
    private var lipFrameValid = false

    // 腮红、眉毛、眼妆整体发布；GL 线程在 process 入口只读取一次。
    private data class SubMakeupState(
        val blushId: String? = null,
        val blushStrength: Float = 0f,
        val eyebrowId: String? = null,
        val eyebrowStrength: Float = 0f,
        val eyeMakeup: EyeMakeupParams = EyeMakeupParams.OFF
    ) {
        /**
         * True when at least one sub-effect would draw. Blush and eyebrow each need a non-blank id
         * and a positive strength. Eye makeup needs a positive strength plus either a non-blank id
         * or a contact lens id that is not blank, "auto" or "none". Example: id null,
         * contactLensId "auto" and strength 0.5 give false. process uses this to decide whether
         * face tracking is needed.
         */
        val active: Boolean
            get() = (!blushId.isNullOrBlank() && blushStrength > 0f) ||
                (!eyebrowId.isNullOrBlank() && eyebrowStrength > 0f) ||
                (eyeMakeup.strength > 0f && (!eyeMakeup.id.isNullOrBlank() ||
                    (!eyeMakeup.contactLensId.isNullOrBlank() &&
                        eyeMakeup.contactLensId != "auto" &&
                        eyeMakeup.contactLensId != "none")))
    }
    private val subMakeupRef = AtomicReference(SubMakeupState())
    // version 单调递增；GL 线程仅在版本变化时把贴纸提交给会话。
    private data class StickerState(val version: Long, val path: String?)
    private val stickerRef = AtomicReference(StickerState(0, null))
    /**
     * Compared with stickerRef's version in process. After release it is 0, so any sticker that
     * was set at least once is sent to the new session.
     */
    private var appliedStickerVersion = 0L
    /**
     * Listeners are read once per frame. A non-null listener enables anchor output in the session,
     * and a face listener also counts as needing face tracking.
     */
    private val faceAnchorListenerRef = AtomicReference<((List<FaceAnchor>) -> Unit)?>(null)
    private val handBundlePathRef = AtomicReference<String?>(null)
    private val handAnchorListenerRef = AtomicReference<((List<HandAnchor>) -> Unit)?>(null)

    /** 调试：口红遮罩全量模式。 */
    public var debugLipFull: Boolean
        get() = params.get().debugLipFull
        set(value) = update { it.copy(debugLipFull = value) }

    /** 调试：捕获送入口红检测的输入。 */
    public var debugCaptureLipInput: Boolean
        get() = params.get().debugCaptureLipInput
        set(value) = update { it.copy(debugCaptureLipInput = value) }

    /** 设置全局美颜。[GL THREAD or BACKGROUND] */
    public fun setBeauty(blur: Float, white: Float, red: Float) {
        // Replaces only the three global values; skin details stored through setSkinDetails stay
        // as they are.
        update { it.copy(blur = blur, white = white, red = red) }
    }

    /** 设置肤质细节。[GL THREAD or BACKGROUND] */
    public fun setSkinDetails(skin: SkinParams) {
        // Stores skin exactly as given. setSkin differs: it moves smoothing, brightening and
        // rosiness into the global fields.
        update { it.copy(skin = skin) }
    }

    /** 设置微整形。[GL THREAD or BACKGROUND] */
    public fun setFace(face: FaceParams) {
        update { it.copy(shape = face) }
    }

    /** 组合设置 SkinParams。[GL THREAD or BACKGROUND] */
    public fun setSkin(skin: SkinParams) {
        // 平滑/美白/红润写入全局美颜，其余细节以清零这三项后的 skin 保存。
        update {
            it.copy(
                blur = skin.smoothing,
                white = skin.brightening,
                red = skin.rosiness,
                skin = skin.copy(smoothing = 0f, brightening = 0f, rosiness = 0f)
            )
        }
    }

    /** 设置美妆风格与强度。[GL THREAD or BACKGROUND] */
    public fun setMakeup(styleKey: String?, intensity: Float) {
        update { it.copy(styleKey = styleKey, makeupIntensity = intensity) }
    }

    /** 设置口红。null 用零向量并把强度置 0。[GL THREAD or BACKGROUND] */
    public fun setLipstick(rgba: FloatArray?, strength: Float) {
        update {
            // The copy detaches the snapshot from the caller's array, so later edits to that array
            // cannot change a published frame.
            it.copy(
                lipstickRgba = rgba?.copyOf() ?: FloatArray(4),
                lipstickStrength = if (rgba == null) 0f else strength
            )
        }
    }

    /** 设置调色滤镜与强度。[GL THREAD or BACKGROUND] */
    public fun setFilter(name: String?, intensity: Float) {
        update { it.copy(filterName = name, filterIntensity = intensity) }
    }

    /**
     * 设置贴纸；null 或空白清除。
     *
     * native 可用时由会话校验贴纸包，否则仅检查文件存在。
     */
    public fun setSticker(path: String?) {
        // Trimming turns null, empty and whitespace-only paths into null, which clears the sticker
        // without any validation.
        val p = path?.trim()?.takeIf { it.isNotEmpty() }
        if (p != null) {
            if (isSupported && libraryLoaded) {
                // validateSticker returns either an error message or null. A message is thrown as
                // IllegalArgumentException before stickerRef is written, so the published sticker
                // stays unchanged.
                NativeEngineSession.validateSticker(p)?.let { throw IllegalArgumentException(it) }
            } else {
                require(File(p).exists()) { "Sticker path does not exist: $p" }
            }
        }
        // The version is bumped even when the path is the same, which makes process resend the
        // sticker on the next frame. The bump is atomic, so concurrent setters never share one.
        stickerRef.updateAndGet { StickerState(it.version + 1, p) }
    }

    /** 清除贴纸。[GL THREAD or BACKGROUND] */
    public fun clearSticker() {
        stickerRef.updateAndGet { StickerState(it.version + 1, null) }
    }

    /** 腮红；id 为空时关闭，强度钳到 0..1。 */
    public fun setBlush(id: String?, strength: Float) {
        // Non-finite strength (NaN or infinity) fails the absoluteValue check and becomes 0, as
        // does any strength with a blank id. For example, 1.7 clamps to 1 and -0.2 clamps to 0.
        val normalizedId = id?.trim()?.takeIf { it.isNotEmpty() }
        val clamped = if (normalizedId != null && strength.absoluteValue <= Float.MAX_VALUE) {
            strength.coerceIn(0f, 1f)
        } else 0f
        // The CAS loop replaces only the blush fields, so a concurrent eyebrow or eye-makeup
        // update causes a retry instead of being overwritten.
        while (true) {
            val current = subMakeupRef.get()
            if (subMakeupRef.compareAndSet(current, current.copy(blushId = normalizedId, blushStrength = clamped))) return
        }
    }

    /** 眉毛；id 为空时关闭，强度钳到 0..1。 */
    public fun setEyebrow(id: String?, strength: Float) {
        val normalizedId = id?.trim()?.takeIf { it.isNotEmpty() }
        val clamped = if (normalizedId != null && strength.absoluteValue <= Float.MAX_VALUE) {
            strength.coerceIn(0f, 1f)
        } else 0f
        // Same retry loop as setBlush, applied to the eyebrow fields only.
        while (true) {
            val current = subMakeupRef.get()
            if (subMakeupRef.compareAndSet(current, current.copy(eyebrowId = normalizedId, eyebrowStrength = clamped))) return
        }
    }

    /** 眼妆参数。 */
    public var eyeMakeup: EyeMakeupParams
        get() = subMakeupRef.get().eyeMakeup
        set(value) {
            // Stores value as given, with no clamping, using the same retry loop as the other
            // sub-makeup setters.
            while (true) {
                val current = subMakeupRef.get()
                if (subMakeupRef.compareAndSet(current, current.copy(eyeMakeup = value))) return
            }
        }

    /** 便捷：按 id 与强度设置眼妆；id 为空或强度为 0 时关闭。 */
    public fun setEyeMakeup(id: String?, strength: Float) {
        val normalizedId = id?.trim()?.takeIf { it.isNotEmpty() }
        val clamped = if (normalizedId != null && strength.absoluteValue <= Float.MAX_VALUE) {
            strength.coerceIn(0f, 1f)
        } else 0f
        // A result of zero after clamping, such as from strength -1, also switches eye makeup off
        // instead of storing an id with zero strength.
        eyeMakeup = if (normalizedId == null || clamped <= 0f) {
            EyeMakeupParams.OFF
        } else {
            EyeMakeupParams(normalizedId, clamped)
        }
    }

    /** 启用/关闭 face anchor 回调。[GL THREAD or BACKGROUND] */
    public fun setFaceAnchorListener(listener: ((List<FaceAnchor>) -> Unit)?) {
        faceAnchorListenerRef.set(listener)
    }

    /** 设置手部 bundle 路径；null 或空白清除。 */
    public fun setHandBundle(path: String?) {
        handBundlePathRef.set(path?.trim()?.takeIf { it.isNotEmpty() })
    }

    /** 启用/关闭 hand anchor 回调。 */
    public fun setHandAnchorListener(listener: ((List<HandAnchor>) -> Unit)?) {
        handAnchorListenerRef.set(listener)
    }

    /** 设置分割模型路径；null 或空白清除。 */
    public fun setSegmentationModelPath(path: String?) {
        segModelPath.set(path?.trim()?.takeIf { it.isNotEmpty() })
    }

    /** 影棚光参数。 */
    public var studioLighting: StudioLightingParams
        get() = studioLightingRef.get()
        set(value) { studioLightingRef.set(value) }

    /** 绿幕抠像参数。 */
    public var chromaKey: ChromaKeyParams
        get() = chromaKeyRef.get()
        set(value) { chromaKeyRef.set(value) }

    /** 暗光增强参数。 */
    public var lowLightEnhance: LowLightParams
        get() = lowLightRef.get()
        set(value) { lowLightRef.set(value) }

    /** 背景模糊；强度钳到 0..1，大于 0 时启用模糊模式，否则关闭背景。 */
    public fun setVirtualBackgroundBlur(strength: Float) {
        // NaN or infinite strength becomes 0 and turns the background off; 1.5 becomes 1 and
        // selects blur. The mode then becomes 1 or 0 whatever it was before, while the published
        // image and texture data stay as they are.
        val clamped = if (strength.absoluteValue <= Float.MAX_VALUE) strength.coerceIn(0f, 1f) else 0f
        bgBlurStrength = clamped
        bgMode = if (clamped > 0f) 1 else 0
    }

    /** 静态背景图；null 清除。图片最长边缩到 1280 并转为 RGBA 字节后发布。 */
    public fun setVirtualBackgroundImage(bitmap: Bitmap?) {
        // The version is bumped atomically when the data is published, including for null, so the
        // GL thread uploads the cleared state once and concurrent setters never share a version.
        if (bitmap == null) {
            bgImage.updateAndGet { BgImageData(it.version + 1, 0, 0, null) }
            // Mode returns to 0 only when the image was the active source; blur and texture modes
            // are kept.
            if (bgMode == 2) bgMode = 0
            return
        }
        // scale never exceeds 1, so smaller images keep their size. For example, 2560x1440 gives
        // scale 0.5 and becomes 1280x720. coerceAtLeast keeps very thin images at least 1 pixel on
        // each side.
        val scale = minOf(1f, 1280f / maxOf(bitmap.width, bitmap.height).coerceAtLeast(1))
        val w = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val h = (bitmap.height * scale).toInt().coerceAtLeast(1)
        val scaled = if (w == bitmap.width && h == bitmap.height) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(bitmap, w, h, true)
        }
        // ARGB_8888 stores 4 bytes per pixel in RGBA byte order, which matches the width*height*4
        // buffer filled by copyPixelsToBuffer.
        val argb = if (scaled.config == Bitmap.Config.ARGB_8888) {
            scaled
        } else {
            scaled.copy(Bitmap.Config.ARGB_8888, false)
        }
        try {
            val buffer = ByteBuffer.allocate(argb.width * argb.height * 4)
            argb.copyPixelsToBuffer(buffer)
            bgImage.updateAndGet { BgImageData(it.version + 1, argb.width, argb.height, buffer.array()) }
            bgMode = 2
        } finally {
            // 只回收本方法创建的中间位图。
            if (argb !== scaled) argb.recycle()
            if (scaled !== bitmap) scaled.recycle()
        }
    }

    /** 外部纹理背景；textureId 为 0 或尺寸无效时清除。 */
    public fun setVirtualBackgroundTexture(textureId: Int, width: Int, height: Int, isOes: Boolean, stMatrix: FloatArray?) {
        // All validation runs before any state changes, so a bad matrix or size leaves the
        // previous texture published.
        require(stMatrix == null || stMatrix.size == 16) { "transformMatrix must contain 16 floats" }
        // A zero id or a non-positive size is treated as a clear, not an error; a size above 4096
        // throws.
        if (textureId != 0 && width > 0 && height > 0) {
            require(width in 1..4096 && height in 1..4096) {
                "Virtual background texture size must be in 1..4096"
            }
            bgTexture.updateAndGet {
                BgTextureData(it.version + 1, textureId, width, height, isOes, stMatrix?.copyOf())
            }
            bgMode = 3
            return
        }
        bgTexture.updateAndGet { BgTextureData(it.version + 1, 0, 0, 0, false, null) }
        if (bgMode == 3) bgMode = 0
    }

    /** 关闭虚拟背景并清除外部纹理背景。 */
    public fun clearVirtualBackground() {
        // Only the texture is cleared here. The image data stays published, and mode 2 can only be
        // entered again through setVirtualBackgroundImage.
        bgMode = 0
        bgTexture.updateAndGet { BgTextureData(it.version + 1, 0, 0, 0, false, null) }
    }

    /** 注册自定义 LUT 滤镜（PNG）；id 不得与内置或已注册的滤镜重复。 */
    @Throws(IOException::class)
    public fun registerFilter(id: String, png: ByteArray) {
        // Checks run in this order: id format, size between 1 byte and 4 MiB, clash with a bundled
        // asset under solribex/luts, decodability, then registration. A failure at any step
        // leaves the map unchanged.
        require(FilterLuts.validId(id)) { "Invalid filter id: $id" }
        require(png.size in 1..4 * 1024 * 1024) { "Filter PNG is empty or too large" }
        // If list returns null, that counts as no clash.
        require(appContext.assets.list("solribex/luts")?.contains("$id.png") != true) {
            "Filter already exists: $id"
        }
        // 先解码一次以验证 PNG 可用。
        FilterLuts.decode(png).recycle()
        // putIfAbsent performs the duplicate check and the insert as one atomic step. The array is
        // copied, so later changes by the caller have no effect.
        require(registeredFilters.putIfAbsent(id, png.copyOf()) == null) { "Filter already registered: $id" }
    }

    /** 绑定首次调用的线程为 GL 线程；之后换线程调用即抛错。 */
    private fun enterGl() {
        // check throws IllegalStateException when a second thread calls in. Once a thread is
        // bound, the write that follows stores the same value again.
        val current = Thread.currentThread()
        val t = glThread
        check(t == null || t === current) { "engine GL thread changed" }
        glThread = current
    }

    private fun session(): NativeEngineSession {
        // The session is created on the first GL-path call and dropped only by release. The first
        // call after release builds a fresh one.
        var s = session
        if (s == null) {
            s = NativeEngineSession(appContext, registeredFilters)
            session = s
        }
        return s
    }

    /** 断言当前线程是引擎的 GL 线程。 */
    public fun requireGlThread() { enterGl() }

    /** 最近一次 [process] 是否成功产出帧。 */
    public val frameValid: Boolean
        get() = lipFrameValid

    /** 作废当前帧，使依赖本帧的抓取返回空。 */
    public fun discardFrame() {
        // After this, captureFrame returns null, and the lip captures return null until the next
        // successful process call.
        lipFrameValid = false
        frameTexture = 0
    }

    /** 回读最近一帧输出；没有有效帧时返回 null。[GL THREAD] */
    public fun captureFrame(): RgbaImage? {
        enterGl()
        // frameTexture is the input texture when the original was shown, otherwise the session
        // output. It is 0 after discard, reset, release, or a failed or skipped frame.
        val t = frameTexture
        if (t != 0) return captureRgba(t, frameWidth, frameHeight)
        return null
    }

    /** 回读指定 GL 纹理为 RGBA。[GL THREAD] */
    public fun captureRgba(textureId: Int, width: Int, height: Int): RgbaImage {
        enterGl()
        // Creates the session if none exists, so this also works before any process call.
        return RgbaImage(width, height, session().captureRgba(textureId, width, height))
    }

    /** 回读指定 GL 纹理为 Bitmap。[GL THREAD] */
    public fun captureTexture(textureId: Int, width: Int, height: Int): Bitmap {
        enterGl()
        return session().captureTexture(textureId, width, height)
    }

    /**
     * The double modulo folds negative values: -90 becomes ((-90 % 360) + 360) % 360 = 270, and
     * 450 becomes 90. Anything that is not a multiple of 90 throws.
     */
    private fun normalizeRotation(rotation: Int): Int {
        val r = ((rotation % 360) + 360) % 360
        require(r == 0 || r == 90 || r == 180 || r == 270) {
            "rotation must be 0, 90, 180 or 270"
        }
        return r
    }

    /** 本帧口红 mask。[GL THREAD] */
    public fun captureLipMask(): Bitmap? = if (lipFrameValid) session?.captureLipMask() else null

    /** 调试：本帧送入口红检测的输入。[GL THREAD] */
    public fun captureLipInput(): Bitmap? = if (lipFrameValid) session?.captureLipInput() else null

    /** 调试：本帧口红检测 JSON。[GL THREAD] */
    @Throws(JSONException::class)
    public fun captureLipDebugJson(): String? = if (lipFrameValid) session?.captureLipDebugJson() else null

    /** 遗留接口，恒返回 null；请改用 [captureLipMask]。 */
    @Deprecated("口红现直接合成，请改用 captureLipMask")
    public fun captureMakeupShift(): Bitmap? = null

    /** 重置跟踪与平滑状态。[GL THREAD] */
    public fun resetSmoothing() {
        // Unlike release, this keeps the session, the failure flag and the applied versions; only
        // tracking history and per-frame results are cleared.
        enterGl()
        faceSourceOverride?.resetTracking()
        session?.resetSmoothing()
        lipFrameValid = false
        frameTexture = 0
        faceDetected = false; faceCount = 0; faceLimit = 1; lastCostMs = 0f
    }

    /** 释放 native 会话；在非所属 GL 线程调用时跳过并返回 false。 */
    public fun release(): Boolean {
        // 会话只能在所属 GL 线程销毁。
        val t = glThread
        // Returns false without touching anything when another thread owns the engine. If no
        // thread was ever bound, enterGl makes the calling thread the owner.
        if (t != null && t !== Thread.currentThread()) {
            Log.w(
                TAG,
                "release skipped: engine GL thread changed; release on the owner thread",
            )
            return false
        }
        enterGl()
        try {
            // The finally block resets state even if close throws. Clearing failed lets process
            // run again, and zeroing the applied versions makes the next session receive any
            // sticker and backgrounds that were ever set.
            session?.close()
        } finally {
            session = null
            failed = false
            lipFrameValid = false
            frameTexture = 0
            faceDetected = false
            faceCount = 0
            faceLimit = 1
            lastCostMs = 0f
            appliedBgImageVersion = 0L
            appliedBgTextureVersion = 0L
            appliedStickerVersion = 0L
        }
        return true
    }

    public companion object {
        private const val TAG = "SolriBex"

        /** 可检测的最大人脸数。 */
        public const val MAX_FACES: Int = 4

        /** 帧统计的记录区间：5 秒。 */
        private const val STATS_INTERVAL_NS = 5_000_000_000L

        @JvmStatic private external fun nativeVersion(): String

        /** JNI 库懒加载。 */
        private val libraryLoaded: Boolean by lazy {
            // If loading throws, lazy does not cache the failure, so every direct access to
            // libraryLoaded retries and throws again.
            System.loadLibrary("solribex")
            true
        }

        /**
         * runCatching turns a load failure into a cached false, so isSupported never retries
         * loading.
         */
        private val libraryAvailable: Boolean by lazy { runCatching { libraryLoaded }.getOrDefault(false) }

        /** native 库是否可加载。 */
        @JvmStatic
        public val isSupported: Boolean
            get() = libraryAvailable
    }

    /**
     * Long.MIN_VALUE means no cached result; the showOriginal setter resets the field to this
     * value.
     */
    private var originalCheckedNs = Long.MIN_VALUE

    // 授权结果缓存 1 秒，避免每帧查询。
    private var originalUsable = false
    /**
     * Comparing nanoTime differences keeps working across wraparound. A check at t followed by a
     * call at t+0.4 s reuses the result, while a call at t+1 s queries again. process may call
     * this three times per frame, but the cache limits that to at most one query.
     */
    private fun originalAllowed(): Boolean {
        val nowNs = System.nanoTime()
        if (originalCheckedNs == Long.MIN_VALUE || nowNs - originalCheckedNs >= 1_000_000_000L) {
            originalUsable = SolriBex.licenseStatus().usable
            originalCheckedNs = nowNs
        }
        return originalUsable
    }

    /**
     * Returns a handle that process restores in its finally block; a handle of 0 is never
     * restored.
     */
    private external fun nativeSaveState(): Long
    private external fun nativeRestoreState(state: Long)

    /**
     * 在 GL 线程处理一帧输入纹理并返回输出纹理。
     *
     * 处理失败时回退为输入纹理，并在 [release] 前持续透传。
     */
    public fun process(textureId: Int, width: Int, height: Int, timestampNs: Long = -1L): Int {
        // Clearing the per-frame results first means an early pass-through return or an exception
        // leaves no stale frame for captureFrame or the lip captures.
        lipFrameValid = false
        frameTexture = 0
        showedOriginal = false
        // This pass-through returns before the try block, so it neither binds the GL thread nor
        // updates lastCostMs, which keeps its previous value.
        if (!isSupported || failed || width <= 0 || height <= 0) return textureId
        val sinceNs = SystemClock.elapsedRealtimeNanos()
        val p = params.get()
        var state = 0L
        try {
            enterGl()
            check(libraryLoaded)
            // 注入人脸来源时保存 native 状态，处理结束后恢复。
            if (faceSourceOverride != null) state = nativeSaveState()
            val eng = session()
            val faceSource = faceSourceOverride
            val sticker = stickerRef.get()
            val faceAnchorListener = faceAnchorListenerRef.get()
            val handAnchorListener = handAnchorListenerRef.get()
            val sub = subMakeupRef.get()
            // 只有需要人脸的效果开启时才向注入的人脸来源请求跟踪。
            val needsFace = p.lipstickOn ||
                p.styleKey?.let { Styles.ALL[it] } != null ||
                !p.shape.isIdentity ||
                p.skin.needsFace ||
                p.blur > 0f ||
                sticker.path != null ||
                faceAnchorListener != null ||
                sub.active
            // Tracking runs only with an injected face source and at least one face-dependent
            // effect on. Otherwise preTracked is null.
            val preTracked: FloatArray? =
                if (needsFace && faceSource != null) faceSource.track(textureId, width, height) else null
            // Every setting except the sticker and backgrounds is sent on every frame, so a change
            // takes effect on the next process call.
            eng.passTap = passTap
            eng.setMaxFaces(maxFaces)
            eng.setFrameBudget(frameBudgetMs)
            eng.setSegmentationModelPath(segModelPath.get())
            eng.setStudioLighting(studioLightingRef.get())
            eng.setChromaKey(chromaKeyRef.get())
            eng.setLowLight(lowLightRef.get())
            eng.setSubMakeup(sub.blushId, sub.blushStrength, sub.eyebrowId, sub.eyebrowStrength, sub.eyeMakeup)
            val stickerChanged = sticker.version != appliedStickerVersion
            if (stickerChanged) {
                eng.setSticker(sticker.path, sticker.version)
                appliedStickerVersion = sticker.version
            }
            eng.setFaceAnchorEnabled(faceAnchorListener != null)
            eng.setHandBundle(handBundlePathRef.get())
            eng.setHandAnchorEnabled(handAnchorListener != null)
            // 背景图片/纹理仅在版本变化时提交，避免热路径重复上传。
            run {
                val img = bgImage.get()
                if (img.version != appliedBgImageVersion) {
                    eng.setVirtualBackgroundImage(img.width, img.height, img.rgba)
                    appliedBgImageVersion = img.version
                }
            }
            run {
                val tex = bgTexture.get()
                if (tex.version != appliedBgTextureVersion) {
                    eng.setVirtualBackgroundTexture(
                        tex.textureId, tex.width, tex.height, tex.isOes, tex.stMatrix
                    )
                    appliedBgTextureVersion = tex.version
                }
            }
            // Mode and blur strength are sent on every frame, so switching modes needs no version
            // counter.
            eng.setVirtualBackground(bgMode, bgBlurStrength)
            // faceSource != null is passed even when tracking was skipped; preTracked is null in
            // that case.
            val output = eng.process(textureId, width, height, faceSource != null, preTracked, faceSource?.depth, p, timestampNs)
            faceDetected = eng.faceDetected
            faceCount = eng.faceCount
            faceLimit = eng.faceLimit
            // Set before the original check, so the lip captures also work while the original
            // picture is shown.
            lipFrameValid = true
            // An output equal to the input counts as the original. For example, showOriginal on
            // with an unusable license status still gives the processed output until the cached
            // check expires.
            val original = output == textureId || (showOriginal && originalAllowed())
            showedOriginal = original
            frameTexture = if (original) textureId else output
            frameWidth = width
            frameHeight = height
            faceAnchorListener?.let {
                // While the original is shown, listeners are still called every frame but receive
                // an empty list.
                val faces = if (showOriginal && originalAllowed()) emptyList() else eng.lastFaceAnchors()
                it(faces)
            }
            handAnchorListener?.let {
                val hands = if (showOriginal && originalAllowed()) emptyList() else eng.lastHandAnchors()
                it(hands)
            }
            return frameTexture
        } catch (e: Throwable) {
            // Stats are read from the session only on the owner thread; an exception thrown by
            // enterGl on another thread leaves them untouched.
            if (Thread.currentThread() === glThread) {
                session?.let {
                    faceDetected = it.faceDetected
                    faceCount = it.faceCount
                }
            }
            Log.e(TAG, "process failed, fallback to input", e)
            // failed stays set until release, and every later process call passes the input
            // through without touching the session.
            failed = true
            return textureId
        } finally {
            // Runs after both success and failure, so native state saved for the injected face
            // source is restored before the next frame.
            if (state != 0L) nativeRestoreState(state)
            // The elapsed time covers setup, session work and the listener callbacks.
            lastCostMs = (SystemClock.elapsedRealtimeNanos() - sinceNs) / 1_000_000f
            logStats(lastCostMs)
        }
    }

    /** 处理外部纹理（可为 OES，可旋转/镜像）；需要变换时先转入会话的输入纹理。[GL THREAD] */
    public fun processTexture(
        textureId: Int,
        width: Int,
        height: Int,
        isOes: Boolean,
        stMatrix: FloatArray?,
        rotation: Int,
        mirrorH: Boolean,
        mirrorV: Boolean,
        timestampNs: Long
    ): Int {
        require(width in 1..4096 && height in 1..4096) { "Texture dimensions must be in 1..4096" }
        require(stMatrix == null || stMatrix.size == 16) { "transformMatrix must contain 16 floats" }
        val r = normalizeRotation(rotation)
        // Plain 2D textures with no rotation or mirroring go straight to process and skip ingest.
        if (!isOes && r == 0 && !mirrorH && !mirrorV) {
            return process(textureId, width, height, timestampNs)
        }
        // Checked before ingest so a failed or unsupported engine never reaches the session; the
        // size and rotation checks above still throw.
        if (!isSupported || failed) return textureId
        enterGl()
        check(libraryLoaded)
        val ingested = session().ingestTexture(textureId, width, height, isOes, stMatrix, r, mirrorH, mirrorV)
        // Quarter turns swap the axes: a 1280x720 input rotated by 90 is processed as 720x1280.
        val swap = r == 90 || r == 270
        return process(ingested, if (swap) height else width, if (swap) width else height, timestampNs)
    }

    /** 上传 YUV 帧并处理，返回输出纹理。[GL THREAD] */
    public fun processYuvToTexture(
        data: ByteArray,
        format: PixelFormat,
        width: Int,
        height: Int,
        rotation: Int,
        mirrorH: Boolean,
        mirrorV: Boolean,
        timestampNs: Long
    ): Int {
        require(format == PixelFormat.NV12 || format == PixelFormat.NV21 || format == PixelFormat.I420) {
            "Expected YUV format (NV12, NV21 or I420)"
        }
        require(width in 2..4096 && height in 2..4096 && (width and 1) == 0 && (height and 1) == 0) {
            "YUV dimensions must be even and in 2..4096"
        }
        // NV12, NV21 and I420 each carry a full Y plane plus quarter-size U and V data, so
        // 1280x720 needs 1382400 bytes.
        require(data.size == width * height * 3 / 2) { "YUV byte length must equal width * height * 3 / 2" }
        val r = normalizeRotation(rotation)
        enterGl()
        check(libraryLoaded)
        val swap = r == 90 || r == 270
        // Ingest happens here whatever the value of failed; process then passes the ingested
        // texture through when failed is set.
        return process(
            session().ingestYuv(data, format.code, width, height, r, mirrorH, mirrorV, true),
            if (swap) height else width,
            if (swap) width else height,
            timestampNs
        )
    }

    /** 处理 YUV 帧并回读为同格式 YUV。[GL THREAD] */
    public fun processYuv(
        data: ByteArray,
        format: PixelFormat,
        width: Int,
        height: Int,
        rotation: Int,
        mirrorH: Boolean,
        mirrorV: Boolean,
        timestampNs: Long,
        restoreOrientation: Boolean
    ): YuvFrame {
        require(format == PixelFormat.NV12 || format == PixelFormat.NV21 || format == PixelFormat.I420) {
            "Expected YUV format (NV12, NV21 or I420)"
        }
        require(width in 2..4096 && height in 2..4096 && (width and 1) == 0 && (height and 1) == 0) {
            "YUV dimensions must be even and in 2..4096"
        }
        // Unlike processYuvToTexture, this path rejects negative timestamps, so the default of -1
        // cannot reach process from here.
        require(data.size == width * height * 3 / 2 && timestampNs >= 0L) {
            "Invalid YUV byte length or negative timestamp"
        }
        val r = normalizeRotation(rotation)
        enterGl()
        check(libraryLoaded)
        // The check after process depends on frameValid, which process sets only after a
        // successful session run.
        discardFrame()
        val eng = session()
        val ingested = eng.ingestYuv(data, format.code, width, height, r, mirrorH, mirrorV, true)
        val swap = r == 90 || r == 270
        val outW = if (swap) height else width
        val outH = if (swap) width else height
        val output = process(ingested, outW, outH, timestampNs)
        // Once failed is set, process returns early with frameValid false, so this throws
        // IllegalStateException.
        check(frameValid) { "Frame processing failed; release before retrying" }
        val resultW = if (restoreOrientation) width else outW
        val resultH = if (restoreOrientation) height else outH
        val original = showedOriginal
        // 呈现原始画面且朝向不变时，直接复制输入字节。
        if (original && (restoreOrientation || (r == 0 && !mirrorH && !mirrorV))) {
            return YuvFrame(resultW, resultH, format, data.copyOf())
        }
        // When the original is shown, the ingested texture is read back instead of the output, so
        // the bytes show the original picture in the requested orientation.
        val bytes = eng.captureYuv(
            if (original) ingested else output, outW, outH, format.code,
            r, mirrorH, mirrorV, restoreOrientation, true
        )
        return YuvFrame(resultW, resultH, format, bytes)
    }

    /** 处理分平面 YUV（带行/像素步长）并回读为 [outputFormat]。[GL THREAD] */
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
        outputFormat: PixelFormat,
        rotation: Int,
        mirrorH: Boolean,
        mirrorV: Boolean,
        timestampNs: Long,
        restoreOrientation: Boolean
    ): YuvFrame {
        require(
            outputFormat == PixelFormat.NV12 || outputFormat == PixelFormat.NV21 || outputFormat == PixelFormat.I420
        ) {
            "Expected YUV outputFormat (NV12, NV21 or I420)"
        }
        require(width in 2..4096 && height in 2..4096 && (width and 1) == 0 && (height and 1) == 0) {
            "YUV dimensions must be even and in 2..4096"
        }
        // Each stride must cover a full row: width 640 needs yStride of at least 640 and chroma
        // strides of at least 320. A pixel stride of 2 describes interleaved chroma samples.
        require(
            timestampNs >= 0L && yStride >= width && uStride >= width / 2 && vStride >= width / 2 &&
                uPixelStride >= 1 && vPixelStride >= 1
        ) {
            "Invalid YUV plane strides or timestamp"
        }
        val r = normalizeRotation(rotation)
        enterGl()
        check(libraryLoaded)
        discardFrame()
        val eng = session()
        val ingested = eng.ingestYuvPlanes(
            y, yStride, u, uStride, uPixelStride, v, vStride, vPixelStride,
            width, height, r, mirrorH, mirrorV, true
        )
        val swap = r == 90 || r == 270
        val outW = if (swap) height else width
        val outH = if (swap) width else height
        val output = process(ingested, outW, outH, timestampNs)
        check(frameValid) { "Frame processing failed; release before retrying" }
        val resultW = if (restoreOrientation) width else outW
        val resultH = if (restoreOrientation) height else outH
        // There is no shortcut that copies the input here, because the input arrives as separate
        // planes; the original is read back from the ingested texture instead.
        val bytes = eng.captureYuv(
            if (showedOriginal) ingested else output, outW, outH, outputFormat.code,
            r, mirrorH, mirrorV, restoreOrientation, true
        )
        return YuvFrame(resultW, resultH, outputFormat, bytes)
    }
}
