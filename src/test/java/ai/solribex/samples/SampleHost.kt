/*
 * Test helper: the Android host's part that Robolectric leaves out for the sample app. It adds a
 * front camera to camera2 and plays the EGL host, calling the preview's renderer on the
 * GLSurfaceView's own GL thread and firing the camera texture's frame-available signal.
 */
package ai.solribex.samples

import ai.solribex.core.ParamsSnapshot
import ai.solribex.core.SolriBexEngine
import android.Manifest
import android.app.Activity
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.GLSurfaceView
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.opengles.GL10
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

internal class SampleHost<T : MainActivity>(val controller: ActivityController<T>) {
    val activity: T get() = controller.get()
    val gl: GLSurfaceView get() = find(activity.window.decorView, GLSurfaceView::class.java)!!
    val renderer: PreviewRenderer get() = field(activity, "renderer") as PreviewRenderer
    private val gl10 = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    /** The engine behind the preview, once the surface exists. */
    val engine: SolriBexEngine get() = field(field(renderer, "processor")!!, "engine") as SolriBexEngine

    /** The settings the engine holds now. */
    val engineParams: ParamsSnapshot
        get() {
            val delegate = field(engine, "delegate")!!
            @Suppress("UNCHECKED_CAST")
            return (field(delegate, "params") as AtomicReference<ParamsSnapshot>).get()
        }

    /** The EGL surface appears: the renderer is told on the GL thread, as a device would. */
    fun surfaceCreated() = onGlThread {
        renderer.onSurfaceCreated(gl10, null)
        renderer.onSurfaceChanged(gl10, gl.width, gl.height)
    }

    /**
     * [count] camera frames arrive and are drawn, one display frame's time apart, once the camera
     * thread has configured the renderer (a frame signalled before that is dropped by configure).
     */
    fun frames(count: Int) {
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (field(renderer, "raw") == 0) {
            check(System.nanoTime() < until) { "camera was not configured" }
            onGlThread {}
        }
        repeat(count) { frame() }
    }

    private fun frame() {
        (field(renderer, "cameraTexture") as SurfaceTexture?)?.let { texture ->
            SurfaceTexture::class.java.getDeclaredMethod("postEventFromNative", WeakReference::class.java)
                .apply { isAccessible = true }.invoke(null, WeakReference(texture))
            idle()
        }
        onGlThread { renderer.onDrawFrame(gl10) }
    }

    /** Runs [work] on the GL thread and waits for it, then one frame's time passes. */
    fun onGlThread(work: () -> Unit) {
        val done = CountDownLatch(1)
        gl.queueEvent { try { work() } finally { done.countDown() } }
        check(done.await(5, TimeUnit.SECONDS)) { "GL thread did not run" }
        // Camera callbacks run on the camera's own thread; give them a moment.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
    }

    companion object {
        /** Starts [type] (MainActivity by default) with or without the camera permission. */
        fun <T : MainActivity> launch(type: Class<T>, cameraGranted: Boolean = true): SampleHost<T> {
            val app = RuntimeEnvironment.getApplication()
            if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
            val manager = app.getSystemService(CameraManager::class.java)
            if (manager.cameraIdList.isEmpty()) shadowOf(manager).addCamera("1", frontCamera())
            return SampleHost(Robolectric.buildActivity(type).setup())
        }

        fun launch(cameraGranted: Boolean = true) = launch(MainActivity::class.java, cameraGranted)

        private fun frontCamera() = ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).apply {
                set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(Size(1280, 720)).addOutputSize(Size(640, 480)).build())
            }
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** A private field of [owner] or of one of its superclasses. */
        fun field(owner: Any, name: String): Any? {
            var type: Class<*>? = owner.javaClass
            while (type != null) {
                type.declaredFields.firstOrNull { it.name == name }?.let { return it.apply { isAccessible = true }.get(owner) }
                type = type.superclass
            }
            error("no field $name")
        }

        fun <V : View> find(view: View, type: Class<V>, where: (V) -> Boolean = { true }): V? {
            if (type.isInstance(view) && where(type.cast(view))) return type.cast(view)
            if (view !is ViewGroup) return null
            return (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type, where) }
        }

        /** The visible TextView showing [text] in [activity]'s window. */
        fun text(activity: Activity, text: String) = find(activity.window.decorView, android.widget.TextView::class.java) {
            it.text.toString() == text && it.isShown
        } ?: error("no view shows '$text'")
    }
}
