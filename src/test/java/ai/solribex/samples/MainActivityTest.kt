/*
 * Drives the sample's MainActivity in Robolectric through SampleHost: it launches the activity,
 * creates the preview surface, feeds camera frames, clicks views found by their label and reads
 * private state through the field helper. Edits are made through the UI and checked on the engine
 * and renderer the host exposes, and each click and slide ends with an empty onGlThread block
 * before any assert. The tests cover the permission flow, frame delivery, panel edits, presets,
 * compare, sheet collapse, camera flip and the state kept across recreation.
 */
package ai.solribex.samples

import ai.solribex.samples.SampleHost.Companion.field
import ai.solribex.samples.SampleHost.Companion.find
import ai.solribex.samples.SampleHost.Companion.idle
import ai.solribex.samples.SampleHost.Companion.text
import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Read from the host's current activity each time, so after recreation it returns the new
     * activity's panel.
     */
    private fun <T : MainActivity> SampleHost<T>.panel() = field(activity, "effectsPanel") as EffectPanel
    private fun <T : MainActivity> SampleHost<T>.click(label: String) {
        // performClick returns true only when a click listener handled it, so a label without one
        // fails here.
        assertTrue(text(activity, label).performClick())
        onGlThread {}
    }
    /**
     * One touch event at (1, 1) whose down time and event time are both at.
     */
    private fun SampleHost<*>.press(view: View, action: Int, at: Long = SystemClock.uptimeMillis()) =
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, action, 1f, 1f, 0))

    /** Drags the panel's slider to [progress] as a finger would. */
    private fun <T : MainActivity> SampleHost<T>.slide(progress: Int) {
        val slider = field(panel(), "slider") as SeekBar
        // Progress maps linearly onto the track between the paddings on a 0 to 100 scale: with
        // width 300 and paddings of 20, progress 75 gives 20 + 260 × 0.75 = 215.
        val x = slider.paddingLeft + (slider.width - slider.paddingLeft - slider.paddingRight) * progress / 100f
        val at = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            // Down, move and up land on the same spot at the same time, halfway down the slider.
            slider.dispatchTouchEvent(MotionEvent.obtain(at, at, action, x, slider.height / 2f, 0))
        }
        onGlThread {}
    }

    @Test
    fun `without camera permission the panel asks for it and shows a denial`() {
        val host = SampleHost.launch(cameraGranted = false)
        text(host.activity, "让美好进入画面")
        host.click("开启相机")
        val request = shadowOf(host.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // The denial is delivered by calling the callback with the recorded request code and
        // permissions.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        text(host.activity, "相机权限尚未开启")
        text(host.activity, "重新开启")
    }

    @Test
    fun `camera frames go through the engine and the status line reports`() {
        val host = SampleHost.launch()
        val sunk = mutableListOf<Int>()
        host.activity.setFrameSink(object : PreviewRenderer.FrameSink {
            // Records each frame's pixel count, so the check below counts the frames that came at
            // 1280 by 720.
            override fun frame(texture: Int, width: Int, height: Int, timestampNs: Long) { sunk += width * height }
            override fun release() {}
        })
        host.surfaceCreated()
        host.frames(25)
        // The camera's 1280x720 output was chosen, and every frame reached the sink.
        assertEquals(1280, field(host.renderer, "cameraWidth"))
        assertEquals(25, sunk.count { it == 1280 * 720 })
        // The native session reports the face limit it was given, so the settings got there.
        assertEquals(2, host.engine.getActiveFaceLimit())
        val status = (field(host.activity, "status") as TextView).text.toString()
        // The status line starts with the fixed prompt and ends with a time in ms.
        assertTrue(status, status.startsWith("将面部放入画面") && status.endsWith("ms"))
        assertTrue(host.panel().isEnabled && (field(host.panel(), "slider") as SeekBar).isEnabled)

        // The surface comes again without a pause: the last camera texture's frame listener is
        // removed (Robolectric does not track its release) and the last engine is released.
        val texture = field(host.renderer, "cameraTexture") as SurfaceTexture
        val engine = host.engine
        host.surfaceCreated()
        // A null handler shows that the old texture's frame listener was removed.
        assertEquals(null, field(texture, "mOnFrameAvailableHandler"))
        // The old engine's delegate no longer holds a session, which is how its release shows
        // here.
        assertEquals(null, field(field(engine, "delegate")!!, "session"))
    }

    @Test
    fun `effects panel edits reach the engine`() {
        val host = SampleHost.launch()
        host.surfaceCreated()
        // Skin: the default skin choice is 磨皮; smoothing reaches the engine scaled by 6.
        host.slide(75)
        assertEquals("75", (field(host.panel(), "amount") as TextView).text)
        // Slider 75 shows as "75" and reaches blur as 0.75 × 6 = 4.5.
        assertEquals(0.75f * 6f, host.engineParams.blur, 1e-4f)
        // Shape: a 0.5-neutral slider shows a signed offset and restores to its default.
        host.click("美型")
        host.click("下巴")
        host.slide(70)
        // A 0.5-neutral slider at 70 shows (0.7 − 0.5) × 100 = +20, while the engine gets 0.7
        // itself.
        assertEquals("+20", (field(host.panel(), "amount") as TextView).text)
        assertEquals(0.7f, host.engine.face.chinLength, 1e-4f)
        host.click("恢复默认")
        assertEquals(0.5f, host.engine.face.chinLength, 1e-4f)
        // A style brings its filter, and the filter then follows the makeup strength.
        host.click("妆容")
        host.click("霓虹")
        host.slide(70)
        with(host.engineParams) {
            assertEquals("neon", styleKey)
            assertEquals("cool1", filterName)
            assertEquals(0.7f, makeupIntensity, 1e-4f)
            assertEquals(0.7f, filterIntensity, 1e-4f)
        }
        // Filter and lipstick choices.
        host.click("滤镜")
        host.click("蜜桃 1")
        host.click("口红")
        host.click("西柚色")
        with(host.engineParams) {
            assertEquals("peach1", filterName)
            // The chosen lipstick is the catalog's entry at index 1, and choosing it sets strength
            // 0.6.
            assertArrayEquals(EffectCatalog.lipsticks[1].rgba, lipstickRgba, 0f)
            assertEquals(0.6f, lipstickStrength, 1e-4f)
        }
        // The face settings dialog sets faces and the frame budget.
        host.click("人脸设置")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val spinners = listOf(0, 1).map { index ->
            find(dialog.window!!.decorView, Spinner::class.java) { it.tag == null }!!.also { it.tag = index }
        }
        // Index 2 in each spinner gives 3 faces and a 66.67 ms budget, read back after the
        // positive button is clicked.
        spinners[0].setSelection(2)
        spinners[1].setSelection(2)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.onGlThread {}
        assertEquals(3, host.engine.maxFaces)
        assertEquals(66.67f, host.engine.frameBudgetMs, 1e-4f)
    }

    @Test
    fun `presets, reset, compare, sheet tap and camera flip`() {
        val host = SampleHost.launch()
        host.surfaceCreated()
        host.click("男生")
        // The male preset brings lipstick strength 0.26, and the female preset sets it to 0.
        assertEquals(0.26f, host.engineParams.lipstickStrength, 1e-4f)
        assertTrue(host.panel().malePreset)
        host.click("女生")
        assertEquals(0f, host.engineParams.lipstickStrength, 0f)
        host.slide(90)
        host.click("重置")
        // Reset undoes the slide to 90, bringing blur back to 0.65 × 6 = 3.9.
        assertEquals(0.65f * 6f, host.engineParams.blur, 1e-4f)
        assertEquals("已恢复默认效果", ShadowToast.getTextOfLatestToast())

        // Press and hold shows the original; accessibility toggles it instead.
        val compare = find(host.activity.window.decorView, View::class.java) {
            it.contentDescription == "按住查看原图，松开恢复效果"
        }!!
        // Down starts compare and up ends it, while the accessibility click toggles it on and off
        // with its own hint text.
        host.press(compare, MotionEvent.ACTION_DOWN)
        assertTrue(host.renderer.compare)
        text(host.activity, "正在查看原图")
        host.press(compare, MotionEvent.ACTION_UP)
        assertFalse(host.renderer.compare)
        compare.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null)
        assertTrue(host.renderer.compare)
        text(host.activity, "点击恢复效果")
        compare.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null)
        assertFalse(host.renderer.compare)

        // A quick tap on the preview collapses the sheet, a second expands it.
        val sheet = field(host.activity, "effectSheet") as CollapsiblePanel
        repeat(2) { tap ->
            val at = SystemClock.uptimeMillis()
            // Down and up 100 ms apart count as a tap: the first collapses the sheet and hides its
            // content, the second expands it.
            host.press(host.gl, MotionEvent.ACTION_DOWN, at)
            host.press(host.gl, MotionEvent.ACTION_UP, at + 100)
            assertEquals(tap == 0, sheet.collapsed)
            assertEquals(if (tap == 0) View.GONE else View.VISIBLE, sheet.content.visibility)
        }

        // The host has no back camera, so flipping reports it.
        host.click("翻转")
        // Runs up to 250 rounds, each sleeping 20 ms and idling the main looper while hasError is
        // not yet true, so it waits about 5 seconds at most.
        repeat(250) { if (field(host.activity, "hasError") != true) { Thread.sleep(20); idle() } }
        text(host.activity, "此设备没有后置摄像头")
    }

    @Test
    fun `recreation keeps effects, tab, selections, facing and sheet`() {
        val host = SampleHost.launch()
        host.surfaceCreated()
        host.click("男生")
        host.click("美型")
        host.click("下巴")
        host.slide(60)
        host.click("翻转")
        (field(host.activity, "effectSheet") as CollapsiblePanel).collapse(true)
        val before = host.panel().state
        // Copied so that later changes to the live array cannot alter the expected selections.
        val selected = (field(host.panel(), "selected") as IntArray).copyOf()

        // The activity is recreated through the controller, so every read below comes from the new
        // activity.
        host.controller.recreate()
        val panel = host.panel()
        assertEquals(0.6f, panel.state.value("chin"), 1e-4f)
        assertEquals(before.lipstick, panel.state.lipstick)
        assertEquals(before.style, panel.state.style)
        assertEquals(before.filter, panel.state.filter)
        assertTrue(panel.malePreset)
        // Group 1 is the tab chosen before recreation, and front false is the camera facing after
        // the flip.
        assertEquals(1, field(panel, "group"))
        assertArrayEquals(selected, field(panel, "selected") as IntArray)
        assertEquals(false, field(host.activity, "front"))
        assertTrue((field(host.activity, "effectSheet") as CollapsiblePanel).collapsed)
    }
}
