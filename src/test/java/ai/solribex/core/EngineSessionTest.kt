/*
 * Scene settings, anchors, captures and the lifecycle through SolriBexEngine, and the thread and
 * statistics rules of NativeSolriBexEngine. A fake tracker stands in for the face source: it shows
 * when a frame needed a face, and can make a frame fail.
 */
package ai.solribex.core

import android.graphics.Bitmap
import android.os.Looper
import android.util.Log
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EngineSessionTest {
    private val engine = SolriBexEngine(RuntimeEnvironment.getApplication())
    private val face = FakeFace()

    @After
    fun release() = engine.release()

    /** A 4x4 RGBA frame; it throws when the frame failed. */
    private fun frame() = engine.processRgba(ByteArray(64), 4, 4, 0)

    private fun logs(level: Int) = ShadowLog.getLogsForTag("SolriBex").filter { it.type == level }.map { it.msg }

    private fun <T> onOtherThread(call: () -> T): Result<T> {
        var result: Result<T>? = null
        Thread { result = runCatching(call) }.apply { start(); join() }
        return result!!
    }

    /**
     * Finds one face, its points alternating (1, 0) and (3, 2) pixels; counts the frames it is
     * asked for and can be told to fail.
     */
    private class FakeFace : FaceSource {
        val points = FloatArray(956) { floatArrayOf(1f, 0f, 3f, 2f)[it % 4] }
        var tracked = 0
        var resets = 0
        var failing = false
        override fun track(tex: Int, w: Int, h: Int): FloatArray {
            tracked++
            check(!failing) { "tracker lost the frame" }
            return points.copyOf()
        }
        override fun resetTracking() { resets++ }
        override val detectMs = 0f
        override fun drainStats() = ""
        override val label = "fake"
        override fun release() {}
    }

    @Test
    fun `scene settings reach the session on the next frame`() {
        engine.faceSourceOverride = face
        engine.setVirtualBackgroundBlur(0.6f)
        frame()
        engine.setVirtualBackgroundImage(Bitmap.createBitmap(2560, 1440, Bitmap.Config.RGB_565))
        frame()
        engine.setVirtualBackgroundTexture(5, 640, 480, isOes = true, transformMatrix = FloatArray(16))
        frame()
        engine.clearVirtualBackground()
        engine.setChromaKey(ChromaKeyParams.GREEN_SCREEN)
        engine.setStudioLighting(StudioLightingParams.STUDIO_KEY)
        engine.setLowLightEnhance(LowLightParams.NIGHT)
        engine.setSegmentationModelPath(" /models/segmentation.tflite ")
        engine.setHandBundle("/models/hands.bundle")
        frame()
        assertEquals(0, face.tracked) // none of these needs the face

        val sticker = File.createTempFile("sticker", ".bundle").apply { deleteOnExit() }
        val missing = assertThrows(IllegalArgumentException::class.java) { engine.setSticker("${sticker.path}.gone") }
        assertTrue(missing.message!!.contains(".gone"))
        engine.setSticker(" ${sticker.path} ")
        frame()
        assertEquals(1, face.tracked) // a sticker is placed on the face
        engine.setSticker("  ") // blank clears, unchecked
        frame()
        engine.setSticker(sticker.path)
        engine.clearSticker()
        frame()
        assertEquals(1, face.tracked)
    }

    @Test
    fun `anchor listeners are called each frame with the unpacked anchors`() {
        val faces = mutableListOf<List<FaceAnchor>>()
        val hands = mutableListOf<List<HandAnchor>>()
        engine.faceSourceOverride = face
        engine.setFaceAnchorListener { faces += it }
        engine.setHandAnchorListener { hands += it }
        repeat(2) { frame() }
        engine.setShowOriginal(true)
        frame()
        assertEquals(3, face.tracked) // face anchors need the face
        // The refused licence does not allow the original, so the third frame has its anchors too.
        assertEquals(listOf(1, 1, 1), faces.map { it.size })
        val anchor = faces.last().single()
        // The points' box, (1, 0)..(3, 2) pixels of the 4x4 frame, normalized.
        assertEquals(NormalizedRect(0.25f, 0f, 0.75f, 0.5f), anchor.rect)
        assertEquals(AnchorPoint(0.5f, 0f), anchor.foreheadTop)
        assertEquals(AnchorPoint(0.5f, 0.5f), anchor.chin)
        assertEquals(List(3) { emptyList<HandAnchor>() }, hands) // no hand tracker here

        engine.setFaceAnchorListener(null)
        engine.setHandAnchorListener(null)
        frame()
        assertEquals(listOf(3, 3, 3), listOf(faces.size, hands.size, face.tracked))
    }

    @Test
    fun `captures read a texture back and lip captures need a valid frame`() {
        assertNull(engine.captureLipMask())
        assertNull(engine.captureLipInput())
        assertNull(engine.captureLipDebugJson())

        engine.faceSourceOverride = face
        engine.debugCaptureLipInput = true
        engine.setLipstick(floatArrayOf(0.8f, 0.1f, 0.2f, 1f), 0.5f)
        val output = engine.process(7, 32, 16)
        val bitmap = engine.captureTexture(output, 32, 16)!!
        assertEquals(listOf(32, 16), listOf(bitmap.width, bitmap.height))
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.config)
        assertFalse(bitmap.isPremultiplied)
        for (lip in listOf(engine.captureLipMask()!!, engine.captureLipInput()!!)) {
            assertEquals(listOf(32, 16, false), listOf(lip.width, lip.height, lip.isPremultiplied))
        }
        val json = JSONObject(engine.captureLipDebugJson()!!)
        assertEquals(listOf(32, 16), listOf(json.getInt("width"), json.getInt("height")))
        fun floats(name: String) = json.getJSONArray(name).let { a -> List(a.length()) { a.getDouble(it).toFloat() } }
        assertEquals(listOf(0.8f, 0.1f, 0.2f, 1f), floats("rgba"))
        assertEquals(0.5f, json.getDouble("opacity").toFloat())
        assertEquals(listOf(1f, 0f, 3f, 2f), floats("box"))
        assertEquals(face.points.toList(), floats("landmarks"))
    }

    @Test
    fun `resetSmoothing clears the face and a failed frame passes through until release`() {
        engine.faceSourceOverride = face
        engine.setLipstick(floatArrayOf(0.8f, 0.1f, 0.2f, 1f), 1f)
        frame()
        assertEquals(1, engine.faceCount)
        engine.resetSmoothing()
        assertEquals(listOf(false, 0, 1), listOf(engine.faceDetected, engine.faceCount, face.resets))
        assertThrows(IllegalStateException::class.java) { engine.captureFrame() } // no frame since

        face.failing = true
        assertEquals(9, engine.process(9, 4, 4))
        face.failing = false
        assertEquals(10, engine.process(10, 4, 4))
        assertEquals(2, face.tracked) // the failed engine asks for no face
        assertEquals(1, logs(Log.ERROR).count { "process failed" in it })
        assertThrows(IllegalStateException::class.java) { frame() }

        // Release from another thread is skipped; on the owner it clears the failure.
        assertTrue(onOtherThread { engine.release() }.isSuccess)
        assertEquals(1, logs(Log.WARN).count { "release skipped" in it })
        assertThrows(IllegalStateException::class.java) { frame() }
        engine.release()
        frame()
        assertEquals(listOf(3, 1), listOf(face.tracked, engine.faceCount))
    }

    @Test
    fun `GL-path calls from a second thread are refused and the owner keeps its engine`() {
        frame() // binds this thread
        val yuv = ByteArray(8 * 8 * 3 / 2)
        val calls = listOf<() -> Any?>(
            { engine.processRgba(ByteArray(64), 4, 4, 0) },
            { engine.processYuv(yuv, PixelFormat.NV21, 8, 8, timestampNs = 0) },
            { engine.processYuvToTexture(yuv, PixelFormat.NV12, 8, 8) },
            { engine.processTexture(3, 8, 8, rotation = 90) },
            { engine.captureFrame() },
            { engine.captureTexture(3, 8, 8) },
            { engine.resetSmoothing() },
        )
        calls.forEachIndexed { index, call ->
            val error = onOtherThread(call).exceptionOrNull()
            assertTrue("call $index: $error", error is IllegalStateException && "thread" in error.message!!)
        }
        assertEquals(64, frame().data.size)
    }

    @Test
    fun `frame statistics are logged once per five-second interval`() {
        fun statLines() = logs(Log.INFO).filter { it.startsWith("frames=") }
        repeat(3) {
            frame()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        }
        assertEquals(emptyList<String>(), statLines()) // frames at 0, 2 and 4 s
        frame() // 6 s after the first frame
        assertEquals(1, statLines().size)
        assertTrue(statLines()[0], statLines()[0].startsWith("frames=4 avg="))
        frame()
        assertEquals(1, statLines().size)
    }
}
