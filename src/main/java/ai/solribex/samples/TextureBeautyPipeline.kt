package ai.solribex.samples

import android.content.Context
import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.Matrix

/**
 * Runs a BeautyProcessor on caller-owned textures, turning each frame upright before processing
 * and back afterwards, with all GL work done inside the scope returned by isolated.enter().
 */
class TextureBeautyPipeline private constructor(
    app: Context?,
    supplied: BeautyProcessor?,
) {
    /**
     * The thread and EGL context captured here are what checkOwner compares against on every
     * process, resetTracking and release call.
     */
    private val owner = Thread.currentThread()
    private val context = EGL14.eglGetCurrentContext()
    /**
     * Index 0 holds the upright frame given to the processor; index 1 holds its result turned back
     * to the source size, and its id is what process returns.
     */
    private val textures = IntArray(2)
    private val fbos = IntArray(2)
    private lateinit var processor: BeautyProcessor
    private var blit: GlProgram? = null
    /**
     * Together with angle, these record the geometry the textures were allocated for, so allocate
     * runs only when size or rotation changes.
     */
    private var sourceWidth = 0
    private var sourceHeight = 0
    private var angle = 0
    private var released = false
    /**
     * Nearest filtering with clamped edges, bound to unit 0 only for the duration of each rotating
     * draw.
     */
    private val rotationSampler = IntArray(1)
    private val isolated = SharedGlContext()

    constructor(app: Context) : this(app, null)
    constructor(processor: BeautyProcessor) : this(null, processor)

    init {
        check(this.context != EGL14.EGL_NO_CONTEXT) { "No current EGL context" }
        try {
            isolated.enter().use {
                try {
                    blit = GlProgram(external = false)
                    GLES30.glGenSamplers(1, rotationSampler, 0)
                    GLES30.glSamplerParameteri(rotationSampler[0], GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
                    GLES30.glSamplerParameteri(rotationSampler[0], GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)
                    GLES30.glSamplerParameteri(rotationSampler[0], GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
                    GLES30.glSamplerParameteri(rotationSampler[0], GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
                    // Only the Context constructor leaves supplied null, so app is non-null
                    // exactly when it is needed.
                    processor = supplied ?: ProcessorFactory.create(requireNotNull(app))
                    processor.apply(EffectState.defaults())
                } catch (error: Throwable) {
                    blit?.release()
                    GLES30.glDeleteSamplers(1, rotationSampler, 0)
                    if (::processor.isInitialized) processor.release()
                    throw error
                }
            }
        } catch (error: Throwable) {
            isolated.destroy()
            throw error
        }
    }

    fun available(): Boolean = processor.available()

    fun process(texture: Int, width: Int, height: Int, rotation: Int, state: EffectState, original: Boolean): Int {
        checkOwner()
        // Negative rotations are accepted as long as they are multiples of 90.
        require(texture > 0 && width > 0 && height > 0 && rotation % 90 == 0) { "Invalid texture frame" }
        if (original) return texture
        return isolated.enter().use {
            processor.apply(state)
            // Normalizes into 0, 90, 180 or 270; for example -90 becomes (-90 + 360) % 360 = 270.
            val quarter = ((rotation % 360) + 360) % 360
            // Unrotated frames go straight to the processor, so no intermediate textures are
            // allocated or touched.
            if (quarter == 0) return processor.process(texture, width, height)
            if (sourceWidth != width || sourceHeight != height || angle != quarter) allocate(width, height, quarter)
            // A 1280x720 frame at 90 degrees is processed as 720x1280.
            val outputWidth = if (quarter % 180 == 0) width else height
            val outputHeight = if (quarter % 180 == 0) height else width
            draw(texture, fbos[0], outputWidth, outputHeight, quarter)
            val beauty = processor.process(textures[0], outputWidth, outputHeight)
            // Rotating by the negative angle restores the original orientation at the original
            // width and height.
            draw(beauty, fbos[1], width, height, -quarter)
            // The pipeline keeps ownership of this texture; the next rotated frame overwrites it,
            // and release deletes it.
            textures[1]
        }
    }
    fun status(): String = processor.status()
    fun resetTracking() {
        checkOwner()
        isolated.enter().use { processor.resetTracking() }
    }

    fun release() {
        // released is set before any cleanup, so a failing release is not retried.
        if (released) return
        checkOwner()
        released = true
        try {
            isolated.enter().use {
                processor.release()
                blit?.release()
                GLES20.glDeleteTextures(2, textures, 0)
                GLES20.glDeleteFramebuffers(2, fbos, 0)
                GLES30.glDeleteSamplers(1, rotationSampler, 0)
            }
        } catch (error: Throwable) {
            isolated.destroy()
            throw error
        }
        isolated.destroy()
    }

    private fun checkOwner() {
        check(!released && Thread.currentThread() == owner &&
            EGL14.eglGetCurrentContext() == context) { "Beauty callback changed GL thread or context" }
    }

    private fun allocate(width: Int, height: Int, quarter: Int) {
        // On first use the arrays hold zeros, which glDelete calls ignore.
        GLES20.glDeleteTextures(2, textures, 0); GLES20.glDeleteFramebuffers(2, fbos, 0)
        GLES20.glGenFramebuffers(2, fbos, 0)
        val beautyWidth = if (quarter % 180 == 0) width else height
        val beautyHeight = if (quarter % 180 == 0) height else width
        repeat(2) { index ->
            textures[index] = GlProgram.texture(GLES20.GL_TEXTURE_2D)
            val w = if (index == 0) beautyWidth else width; val h = if (index == 0) beautyHeight else height
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbos[index])
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textures[index], 0)
            // A failed check throws with this framebuffer still bound and the size cache not
            // updated, so the next call allocates again.
            check(GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE) { "RTC framebuffer incomplete" }
        }
        sourceWidth = width; sourceHeight = height; angle = quarter
        // The processor's tracking is reset because the frame geometry it saw has changed.
        processor.resetTracking()
    }

    /**
     * One reusable column-major matrix, rebuilt on every draw.
     */
    private val transform = FloatArray(16)

    // Blits the input into the framebuffer, rotating texture coordinates by a multiple of 90 degrees.
    private fun draw(input: Int, fbo: Int, width: Int, height: Int, degrees: Int) {
        Matrix.setIdentityM(transform, 0)
        // Each case keeps coordinates in [0,1]: 90 maps (s,t) to (1-t, s), 270 maps it to (t,
        // 1-s), and 180 maps it to (1-s, 1-t); any other angle leaves the identity.
        when (((degrees % 360) + 360) % 360) {
            90 -> { transform[0] = 0f; transform[1] = 1f; transform[4] = -1f; transform[5] = 0f; transform[12] = 1f }
            270 -> { transform[0] = 0f; transform[1] = -1f; transform[4] = 1f; transform[5] = 0f; transform[13] = 1f }
            180 -> { transform[0] = -1f; transform[5] = -1f; transform[12] = 1f; transform[13] = 1f }
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glViewport(0, 0, width, height)
        // A bound sampler overrides the texture's own filter and wrap state on unit 0; unbinding
        // it in finally keeps it from affecting later sampling on that unit.
        GLES30.glBindSampler(0, rotationSampler[0])
        try {
            blit!!.draw(input, GLES20.GL_TEXTURE_2D, transform)
        } finally {
            GLES30.glBindSampler(0, 0)
        }
    }

}
