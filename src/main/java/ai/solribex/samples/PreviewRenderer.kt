/*
 * Renders the camera preview on a GLSurfaceView. Each camera frame is copied from the external OES
 * texture into an owned RGBA texture through a framebuffer, handed to the BeautyProcessor,
 * optionally passed to a FrameSink, and drawn centre-cropped to the screen. The camera callback
 * only raises frameReady and requests a render, while texture and framebuffer work happens in
 * onSurfaceCreated, onDrawFrame and allocate. configure must size the offscreen target before
 * anything is drawn. setEffects may come at any time, because the latest state is kept and applied
 * to each new processor. A runtime or linkage failure sets failed, which stops drawing and effect
 * updates.
 */
package ai.solribex.samples

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.roundToInt

internal class PreviewRenderer(
    context: Context,
    private val view: GLSurfaceView,
    private val listener: Listener,
) : GLSurfaceView.Renderer {
    interface Listener {
        fun surfaceReady(texture: SurfaceTexture)
        fun status(text: String, available: Boolean)
        fun error(text: String)
    }

    private val context = context.applicationContext
    /**
     * Set on the camera callback thread and consumed with getAndSet by onDrawFrame, so each
     * signalled frame causes exactly one updateTexImage.
     */
    private val frameReady = AtomicBoolean()
    private val cameraMatrix = FloatArray(16)
    private val combined = FloatArray(16)
    private val screen = FloatArray(16)

    private var external: GlProgram? = null
    private var blit: GlProgram? = null
    private var processor: BeautyProcessor? = null
    @Volatile
    private var cameraTexture: SurfaceTexture? = null
    /**
     * oes is the camera's external texture; raw and fbo are the offscreen copy and its
     * framebuffer, and both stay 0 until allocate runs.
     */
    private var oes = 0
    private var raw = 0
    private var fbo = 0
    private var frameWidth = 0
    private var frameHeight = 0
    private var cameraWidth = 0
    private var cameraHeight = 0
    private var width = 0
    private var height = 0
    /**
     * Holds the processor output for the last copied frame, which is redrawn when no new frame has
     * arrived.
     */
    private var lastTexture = 0
    private var state = EffectState.defaults()
    private var mirror = false
    private var hasFrame = false
    @Volatile
    private var disposed = false
    private var failed = false
    private var statusAt = 0L

    @Volatile
    var sink: FrameSink? = null

    /**
     * When true, the screen and the sink both receive the unprocessed copy instead of the
     * processor output.
     */
    @Volatile
    var compare = false

    interface FrameSink {
        fun frame(texture: Int, width: Int, height: Int, timestampNs: Long)
        fun release()
    }

    @Volatile
    private var initialized: Boolean = false

    /**
     * A new surface brings a new GL context, so old texture and framebuffer names are dropped
     * rather than deleted. A processor and camera texture left by a surface that came again
     * without dispose are released first, before any new GL name exists. raw stays 0 until
     * configure allocates, and drawing waits for it.
     */
    override fun onSurfaceCreated(unused: GL10, config: EGLConfig?) {
        initialized = true
        disposed = false
        failed = false
        hasFrame = false
        lastTexture = 0
        raw = 0
        fbo = 0
        frameWidth = 0
        frameHeight = 0
        statusAt = 0L
        try {
            processor?.release()
            cameraTexture?.apply {
                setOnFrameAvailableListener(null)
                release()
            }
            external = GlProgram(external = true)
            blit = GlProgram(external = false)
            oes = GlProgram.texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
            val texture = SurfaceTexture(oes).also {
                cameraTexture = it
                it.setOnFrameAvailableListener {
                    frameReady.set(true)
                    view.requestRender()
                }
            }
            // The new processor gets the stored state at once, so effects chosen before the
            // surface existed apply to the first frame.
            processor = ProcessorFactory.create(context).also { next ->
                next.apply(state)
                listener.status(next.label(), next.available())
            }
            listener.surfaceReady(texture)
        } catch (error: RuntimeException) {
            fail(error)
        } catch (error: LinkageError) {
            fail(error)
        }
    }

    override fun onSurfaceChanged(unused: GL10, surfaceWidth: Int, surfaceHeight: Int) {
        width = surfaceWidth
        height = surfaceHeight
    }

    fun configure(cameraWidth: Int, cameraHeight: Int, rotation: Int, mirror: Boolean) {
        if (disposed) return
        this.cameraWidth = cameraWidth
        this.cameraHeight = cameraHeight
        this.mirror = mirror
        hasFrame = false
        lastTexture = 0
        frameReady.set(false)
        // Rotations of 90 or 270 swap the sides: a 1280x720 camera at rotation 90 allocates
        // 720x1280. allocate makes GL calls, so the renderer's context must be current here.
        val rotated = rotation % 180 != 0
        allocate(if (rotated) cameraHeight else cameraWidth, if (rotated) cameraWidth else cameraHeight)
        processor?.resetTracking()
    }

    fun setEffects(state: EffectState) {
        this.state = state
        // The state is stored even when it is not applied, so the next onSurfaceCreated passes it
        // to the new processor.
        if (!failed && !disposed) processor?.apply(state)
    }

    override fun onDrawFrame(unused: GL10) {
        if (disposed) return
        // The default framebuffer is cleared before the early returns, so they show the background
        // colour rather than stale content.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, width, height)
        GLES20.glClearColor(0.04f, 0.06f, 0.05f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val active = processor ?: return
        if (failed || raw == 0 || width == 0 || height == 0) return
        try {
            if (frameReady.getAndSet(false)) {
                val texture = checkNotNull(cameraTexture)
                texture.updateTexImage()
                texture.getTransformMatrix(cameraMatrix)
                val (nextWidth, nextHeight) = CameraFrameTransform.dimensions(cameraWidth, cameraHeight, cameraMatrix)
                // The transform matrix can imply a size other than the configured one. In that
                // case the target is reallocated and tracking is reset, as a configure call would
                // do.
                if (frameWidth != nextWidth || frameHeight != nextHeight) {
                    allocate(nextWidth, nextHeight)
                    active.resetTracking()
                }
                CameraFrameTransform.unmirrored(cameraMatrix, combined)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
                GLES20.glViewport(0, 0, frameWidth, frameHeight)
                external!!.draw(oes, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, combined)
                // process may return raw itself, for example when the processor judges the state
                // neutral.
                lastTexture = active.process(raw, frameWidth, frameHeight)
                hasFrame = true
                sink?.frame(if (compare) raw else lastTexture, frameWidth, frameHeight, texture.timestamp)
            }
            if (!hasFrame) return
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            // The frame is scaled to fill the surface and centred, and the overflow is cropped. A
            // 1080x2400 surface with a 720x1280 frame gives scale max(1.5, 1.875) = 1.875, so the
            // viewport is 1350x2400 at x = -135.
            val scale = maxOf(width / frameWidth.toFloat(), height / frameHeight.toFloat())
            val drawWidth = (frameWidth * scale).roundToInt()
            val drawHeight = (frameHeight * scale).roundToInt()
            GLES20.glViewport((width - drawWidth) / 2, (height - drawHeight) / 2, drawWidth, drawHeight)
            Matrix.setIdentityM(screen, 0)
            // Translating and then scaling gives x -> 1 - x, a horizontal flip across the unit
            // range.
            if (mirror) {
                Matrix.translateM(screen, 0, 1f, 0f, 0f)
                Matrix.scaleM(screen, 0, -1f, 1f, 1f)
            }
            blit!!.draw(if (compare) raw else lastTexture, GLES20.GL_TEXTURE_2D, screen)
            val now = SystemClock.elapsedRealtime()
            // Status is pushed at most every 600 ms. statusAt starts at 0, so the first drawn
            // frame reports.
            if (now - statusAt >= 600L) {
                statusAt = now
                listener.status(active.status(), active.available())
            }
        } catch (error: RuntimeException) {
            fail(error)
        } catch (error: LinkageError) {
            fail(error)
        }
    }

    private fun allocate(outputWidth: Int, outputHeight: Int) {
        // The old texture and framebuffer are deleted before new names are made; a 0 name means
        // there is nothing to delete.
        if (raw != 0) GLES20.glDeleteTextures(1, intArrayOf(raw), 0)
        if (fbo != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
        frameWidth = outputWidth
        frameHeight = outputHeight
        raw = GlProgram.texture(GLES20.GL_TEXTURE_2D)
        // Passing null data reserves storage without uploading pixels; the camera draw fills it.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_RGBA,
            outputWidth,
            outputHeight,
            0,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            null,
        )
        val buffers = IntArray(1)
        GLES20.glGenFramebuffers(1, buffers, 0)
        fbo = buffers[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            raw,
            0,
        )
        // An incomplete framebuffer throws IllegalStateException, which the handler in onDrawFrame
        // passes to fail.
        check(GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE) {
            "Camera framebuffer incomplete"
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    fun dispose() {
        // The guard stops a second dispose from releasing twice. disposed also makes onDrawFrame,
        // configure and setEffects return early.
        if (disposed) return
        disposed = true
        initialized = false
        sink?.release()
        processor?.release()
        processor = null
        cameraTexture?.apply {
            setOnFrameAvailableListener(null)
            release()
        }
        cameraTexture = null
        // oes and raw are deleted in one call; GL ignores a 0 name, so a raw that was never
        // allocated causes no error.
        GLES20.glDeleteTextures(2, intArrayOf(oes, raw), 0)
        if (fbo != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
        external?.release()
        blit?.release()
    }

    fun hasResources(): Boolean = initialized

    /**
     * Lets a caller check that a SurfaceTexture it received is still this renderer's live camera
     * texture.
     */
    fun isCurrentSurface(texture: SurfaceTexture): Boolean = !disposed && cameraTexture == texture

    /**
     * failed stops drawing and setEffects until the next onSurfaceCreated clears it.
     */
    private fun fail(error: Throwable) {
        failed = true
        Log.e("SolriBexSamples", "Preview processing failed", error)
        listener.error("效果引擎启动失败，请检查 SDK 配置后重试")
    }
}
