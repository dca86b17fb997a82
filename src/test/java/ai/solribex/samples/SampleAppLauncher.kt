/*
 * Starts the sample app on the host (Robolectric) and plays the Android host's part that
 * Robolectric leaves out (SampleHost): camera permission granted, one front camera for camera2,
 * and the EGL host calling the preview's renderer on the GLSurfaceView's own GL thread. It checks
 * nothing: it fails only if the app cannot start.
 * Run: mvn -B test -Dtest=SampleAppLauncher; the window lands in target/sample-app.png.
 */
package ai.solribex.samples

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SampleAppLauncher {
    @Test
    fun launch() {
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-xxhdpi")
        val host = SampleHost.launch()
        host.surfaceCreated()
        // Frames go through PreviewRenderer, EngineBeautyProcessor and the engine to the native
        // stand-in until the status line reports.
        val status = SampleHost.field(host.activity, "status") as TextView
        var frames = 0
        while (frames < 60 && (frames < 5 || !status.text.contains("ms"))) {
            host.frames(1)
            frames++
        }
        println("status: ${status.text}")

        val window = host.activity.window.decorView
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        File("target/sample-app.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: target/sample-app.png")
    }
}
