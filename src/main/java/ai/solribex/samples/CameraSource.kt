/*
 * Runs a camera2 preview with every step on one handler thread. start posts open, which tears down
 * the previous attempt, picks a lens and size, reports them through Listener.configured, and opens
 * the device. The device callback then creates a session, and the session callback starts a
 * repeating preview request. Every failure goes through fail, which reports only for the current,
 * unstopped attempt. stop must be the last call, because its thread quits afterwards.
 */
package ai.solribex.samples

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Opens a camera2 preview into one SurfaceTexture on its own HandlerThread.
 *
 * A generation counter discards stale asynchronous callbacks after close or reconfiguration.
 */
class CameraSource(
    context: Context,
    private val listener: Listener,
) {
    interface Listener {
        fun configured(width: Int, height: Int, rotation: Int, mirror: Boolean)
        fun error(message: String)
    }

    private val context = context.applicationContext
    /**
     * Started at construction and quit by stop, so an instance can't be restarted after stop.
     */
    private val thread = HandlerThread("sample-camera").apply { start() }
    private val handler = Handler(thread.looper)

    private var session: CameraCaptureSession? = null
    private var camera: CameraDevice? = null
    private var surface: Surface? = null
    /**
     * Only close changes this value; each open attempt captures it as a token, and any callback
     * whose token differs is treated as stale.
     */
    private var generation = 0
    @Volatile private var stopped = false

    /**
     * This only posts to the camera thread, and calling it again reopens because open closes the
     * previous attempt first.
     */
    fun start(texture: SurfaceTexture, front: Boolean, displayDegrees: Int) {
        if (stopped) return
        handler.post { open(texture, front, displayDegrees) }
    }

    @SuppressLint("MissingPermission")
    private fun open(texture: SurfaceTexture, front: Boolean, displayDegrees: Int) {
        close()
        // Read after close has bumped the counter, so callbacks from earlier attempts no longer
        // match this token.
        val token = generation
        if (stopped) return
        // Nothing is open yet, so the error goes straight to the listener instead of through fail.
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listener.error("需要相机权限才能预览")
            return
        }
        try {
            val manager = context.getSystemService(CameraManager::class.java)
            val cameraId = manager.cameraIdList.firstOrNull { id ->
                val facing = manager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.LENS_FACING)
                facing == if (front) CameraCharacteristics.LENS_FACING_FRONT
                else CameraCharacteristics.LENS_FACING_BACK
            } ?: run {
                listener.error(if (front) "此设备没有前置摄像头" else "此设备没有后置摄像头")
                return
            }
            val characteristics = manager.getCameraCharacteristics(cameraId)
            // A missing map throws IllegalStateException, which the outer catch turns into a fail
            // call.
            val map = checkNotNull(
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP),
            ) { "Camera output unavailable" }
            val outputSizes = map.getOutputSizes(SurfaceTexture::class.java)
            val candidates = outputSizes
                .filter { it.width <= 1280 && it.height <= 720 }
            // Prefer the size closest to 16:9, then closest to 1280x720.
            val selected = candidates.minByOrNull { size ->
                val ratio = size.width.toDouble() / size.height
                // Sizes are first limited to 1280x720 or smaller. Ratio error is weighted by
                // 10000, but the area term is in pixels and usually dominates: 960x720 scores
                // about 4444+230400=234844, which beats 640x360 at 0+691200. If no size qualifies,
                // the first listed output size is used.
                abs(ratio - 16.0 / 9.0) * 10_000 + abs(size.width * size.height - 1280 * 720)
            } ?: outputSizes[0]
            val sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            // Display rotation is added for the front lens and subtracted for the back one, and
            // +360 keeps the sum non-negative. A front sensor at 270 with display 90 gives
            // (270+90+360)%360=0, and a back sensor at 90 with display 180 gives 270.
            val rotation = (sensor + (if (front) displayDegrees else -displayDegrees) + 360) % 360

            texture.setDefaultBufferSize(selected.width, selected.height)
            val output = Surface(texture)
            surface = output
            // Reported before the device opens, so the listener already has size, rotation and
            // mirror flag even if opening then fails.
            listener.configured(selected.width, selected.height, rotation, front)
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    // A device that opens for a stopped or superseded attempt is closed without
                    // being stored.
                    if (stopped || token != generation) {
                        device.close()
                        return
                    }
                    camera = device
                    try {
                        device.createCaptureSession(
                            listOf(output),
                            SessionStateCallback(this@CameraSource, token, device, output),
                            handler,
                        )
                    } catch (_: CameraAccessException) {
                        fail(token, "相机连接失败，请重试")
                    } catch (_: IllegalStateException) {
                        fail(token, "相机连接失败，请重试")
                    }
                }

                override fun onDisconnected(device: CameraDevice) {
                    device.close()
                    fail(token, "相机已断开，请重试")
                }

                override fun onError(device: CameraDevice, errorCode: Int) {
                    device.close()
                    fail(token, "相机暂不可用，请关闭其他相机应用后重试")
                }
            }, handler)
        } catch (_: CameraAccessException) {
            fail(token, "无法打开相机，请检查权限后重试")
        } catch (_: SecurityException) {
            fail(token, "无法打开相机，请检查权限后重试")
        } catch (_: IllegalStateException) {
            fail(token, "无法打开相机，请检查权限后重试")
        }
    }

    /**
     * Carries the attempt's token, device and surface, so a late session callback can be matched
     * to the attempt that created it.
     */
    private class SessionStateCallback(
        private val parent: CameraSource,
        private val token: Int,
        private val device: CameraDevice,
        private val output: Surface,
    ) : CameraCaptureSession.StateCallback() {
        override fun onConfigured(captureSession: CameraCaptureSession) {
            // The identity check also rejects a session whose device is no longer the stored
            // camera.
            if (parent.stopped || token != parent.generation || parent.camera !== device) {
                captureSession.close()
                return
            }
            val request = try {
                device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(output)
                    set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                    set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                    set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
                    set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO)
                }.build()
            } catch (_: CameraAccessException) {
                parent.fail(token, "无法启动预览，请重试")
                return
            } catch (_: IllegalStateException) {
                parent.fail(token, "无法启动预览，请重试")
                return
            }

            // Stored before the request starts, so that fail's close releases this session too.
            parent.session = captureSession
            try {
                captureSession.setRepeatingRequest(request, null, parent.handler)
            } catch (_: CameraAccessException) {
                parent.fail(token, "无法启动预览，请重试")
            } catch (_: IllegalStateException) {
                parent.fail(token, "无法启动预览，请重试")
            }
        }

        /**
         * The session is closed here, and fail closes the rest only if the attempt is still
         * current.
         */
        override fun onConfigureFailed(captureSession: CameraCaptureSession) {
            captureSession.close()
            parent.fail(token, "相机配置失败，请换分辨率后重试")
        }
    }

    private fun fail(token: Int, message: String) {
        // Stale or post-stop failures are dropped silently, and because close bumps generation,
        // each attempt reports at most one error.
        if (token != generation || stopped) return
        close()
        listener.error(message)
    }

    private fun close() {
        // Incremented first so every pending callback of the torn-down attempt becomes stale.
        // Session, device and surface are then released in that order and nulled.
        generation++
        session?.close(); session = null
        camera?.close(); camera = null
        surface?.release(); surface = null
    }

    /** Returns true if the camera thread drained before the release deadline. */
    fun stop(): Boolean {
        // Set before posting, so open calls still queued ahead of the teardown return early.
        stopped = true
        val done = CountDownLatch(1)
        handler.post {
            close()
            done.countDown()
            // quitSafely lets messages already due run, then ends the thread.
            thread.quitSafely()
        }
        return try {
            // On a two-second timeout this returns false, and the posted teardown may still run
            // later.
            done.await(2, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag and reports the thread as not drained.
            Thread.currentThread().interrupt()
            false
        }
    }
}
