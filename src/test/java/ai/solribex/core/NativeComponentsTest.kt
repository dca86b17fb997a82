/*
 * The injected face source and pass capture, NativeRenderer and NativeFaceTracker.
 * The native stand-in finds a face only in points handed to it, and its tracker finds none.
 */
package ai.solribex.core

import ai.solribex.core.verify.PassCapture
import ai.solribex.core.verify.PassId
import ai.solribex.core.verify.PassTap
import ai.solribex.core.verify.ReplayFaceSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NativeComponentsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs call on a new thread and joins it, returning either its value or the exception it threw
     * as a Result, so the tracker tests can make calls from a thread that does not own the
     * tracker.
     */
    private fun <T> onOtherThread(call: () -> T): Result<T> {
        var result: Result<T>? = null
        Thread { result = runCatching(call) }.apply { start(); join() }
        return result!!
    }

    /**
     * Expects exactly one capture, since single throws on none or several, and requires it to be
     * the FINAL pass on the given texture and size with four bytes per pixel, e.g. 32 by 24 gives
     * 3072 bytes.
     */
    private fun assertFinalPass(captures: List<PassCapture>, texture: Int, width: Int, height: Int) {
        val capture = captures.single()
        assertEquals(PassId.FINAL, capture.pass)
        assertEquals(listOf(texture, width, height), listOf(capture.texture, capture.width, capture.height))
        assertEquals(width * height * 4, capture.bytes.size)
    }

    @Test
    fun `an injected face source feeds process and the pass tap captures each reported pass`() {
        val engine = SolriBexEngine(app)
        val captures = mutableListOf<PassCapture>()
        // Each pass the engine reports to the tap is appended here, so the number of captures is
        // the number of reported passes.
        engine.passTap = PassTap { captures += it }
        // The first array counts up from 0 toward 1 in steps of 1/956, so each replayed value is
        // distinct.
        engine.faceSourceOverride = ReplayFaceSource(FloatArray(956) { it / 956f }, FloatArray(478))
        engine.setMakeup("glow", 0.8f) // a makeup style needs the face

        // The returned output texture is the one the single FINAL capture must name.
        val output = engine.process(21, 32, 24)
        assertTrue(engine.faceDetected)
        assertEquals(1, engine.faceCount)
        assertFinalPass(captures, output, 32, 24)

        // The on-device tracker as the source: asked for each frame, it finds no face here.
        val tracker = NativeFaceTracker(app)
        engine.faceSourceOverride = tracker
        // With the tap cleared, this frame adds no capture, so the count stays at the one from the
        // first frame.
        engine.passTap = null
        engine.process(22, 32, 24)
        assertFalse(engine.faceDetected)
        assertEquals(1, captures.size)
        // The tracker was asked for exactly one frame, which its drained statistics report first.
        assertTrue(tracker.drainStats().startsWith("frames=1"))
        tracker.release()
        engine.release()
    }

    @Test
    @Config(shadows = [ShadowUniformGl::class])
    fun `the pass tap reads every component and array element of the current program's uniforms`() {
        val captures = mutableListOf<PassCapture>()
        // The tap is called directly, outside any engine, so it reads ShadowUniformGl's current
        // program: uOff comes back under its first element's name with both vec3 elements in one
        // list, the mat2 as four floats, and the ivec2's ints as floats.
        PassTap { captures += it }.capture(PassId.FINAL, 5, 2, 2)
        assertEquals(mapOf("uM" to listOf(1f, 2f, 3f, 4f), "uOff[0]" to (5..10).map { it.toFloat() },
            "uI" to listOf(11f, 12f)), captures.single().uniforms)
    }

    @Test
    fun `NativeRenderer prepares, processes, captures and closes`() {
        val peach = app.assets.open("filters/peach1.png").use { it.readBytes() }
        // The map holds the app filter's bytes under its full id, and the renderer is prepared
        // before it processes.
        val renderer = NativeRenderer(app, mapOf("peach1" to peach))
        val captures = mutableListOf<PassCapture>()
        renderer.passTap = PassTap { captures += it }
        renderer.prepare()

        // The registered filter is found by its bare name and decoded from its bytes.
        val params = ParamsSnapshot(filterName = "peach", filterIntensity = 1f, blur = 0.5f)
        // The renderer hands back the input texture 31 as its output here, and the tap still
        // reports one FINAL pass at 40 by 30.
        val output = renderer.process(31, 40, 30, FloatArray(956), null, params)
        assertEquals(31, output)
        assertFinalPass(captures, output, 40, 30)
        val bitmap = renderer.captureTexture(output, 40, 30)
        assertEquals(listOf(40, 30), listOf(bitmap.width, bitmap.height))
        assertNull(renderer.captureLipMask())
        assertNull(renderer.captureLipDebugJson())

        renderer.close()
        // Closing twice does not throw, and after close both process and prepare fail with
        // IllegalStateException.
        renderer.close() // a second close is a no-op
        assertThrows(IllegalStateException::class.java) { renderer.process(31, 40, 30, null, null, params) }
        assertThrows(IllegalStateException::class.java) { renderer.prepare() }
    }

    @Test
    fun `NativeFaceTracker tracks, resets, drains and releases on its owner thread only`() {
        val tracker = NativeFaceTracker(app)
        assertFalse(tracker.tuned)
        // A track that finds no face returns null and still leaves the tracker tuned.
        assertNull(tracker.track(3, 64, 48))
        assertTrue(tracker.tuned)
        tracker.resetTracking()
        tracker.drainStats()

        // Each owner-bound call, release included, fails from another thread with an
        // IllegalStateException that mentions the thread, so the tracker is still live for the
        // owner's release below.
        for (call in listOf<() -> Any?>({ tracker.track(3, 64, 48) }, tracker::resetTracking,
                tracker::drainStats, tracker::release)) {
            val error = onOtherThread(call).exceptionOrNull()
            assertTrue("$error", error is IllegalStateException && "thread" in error.message!!)
        }

        tracker.release()
        val released = assertThrows(IllegalStateException::class.java) { tracker.track(3, 64, 48) }
        assertTrue(released.message!!.contains("released"))
        // Once the tracker is released, a release from any thread returns normally.
        assertTrue(onOtherThread { tracker.release() }.isSuccess) // a second release is a no-op
        // The first tracker's tuning was cached, so the next one starts tuned.
        assertTrue(NativeFaceTracker(app).apply { release() }.tuned)
    }
}
