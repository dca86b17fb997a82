/*
 * Settings and texture frames, YUV frames and RGBA frames through SolriBexEngine, and the
 * engine's argument checks. The native stand-in passes every frame through.
 */
package ai.solribex.core

import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.function.ThrowingRunnable
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineFrameTest {
    private val engine = SolriBexEngine(RuntimeEnvironment.getApplication())

    @After
    fun release() = engine.release()

    @Test
    fun `settings apply and texture frames return a texture with face statistics`() {
        engine.skin = SkinParams(smoothing = 0.6f, blemishRemoval = 0.4f)
        engine.face = FaceParams(faceSlimming = 0.3f)
        engine.setMakeup("dawn", 0.8f)
        engine.setLipstick(floatArrayOf(0.8f, 0.1f, 0.2f, 1f), 0.7f)
        engine.setBlush("peach", 0.5f)
        engine.setEyebrow("soft", 0.5f)
        engine.setEyeMakeup("daily", 0.7f)
        engine.setFilter("warm", 0.6f)
        engine.maxFaces = 9 // more than the engine tracks
        engine.frameBudgetMs = 20f
        // A tracker that finds a face and takes 4 ms of the frame; asked only because the
        // settings above need a face.
        engine.faceSourceOverride = object : FaceSource {
            override fun track(tex: Int, w: Int, h: Int): FloatArray {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4))
                return FloatArray(956)
            }
            override val detectMs = 0f
            override fun drainStats() = ""
            override val label = "slow"
            override fun release() {}
        }

        assertEquals(11, engine.process(11, 64, 48))
        assertTrue(engine.faceDetected)
        assertEquals(1, engine.faceCount)
        assertEquals(NativeSolriBexEngine.MAX_FACES, engine.getActiveFaceLimit())
        assertEquals(4f, engine.lastCostMs, 0.01f)

        // Rotation and OES input are ingested into a texture of the session's own; a quarter turn
        // swaps the frame's axes.
        assertNotEquals(12, engine.processTexture(12, 64, 48, rotation = 90, mirrorH = true))
        assertEquals(48 to 64, engine.captureFrame().let { it.width to it.height })
        assertNotEquals(13, engine.processOes(13, 64, 48, FloatArray(16), timestampNs = 5))
        assertEquals(14, engine.processTexture(14, 64, 48))
        assertEquals(1, engine.faceCount)
    }

    @Test
    fun `YUV frames come back in the requested format and orientation`() {
        val (w, h) = 64 to 48
        val nv21 = ByteArray(w * h * 3 / 2) { it.toByte() }

        val rotated = engine.processYuv(nv21, PixelFormat.NV21, w, h, rotation = 90, mirrorH = true, timestampNs = 1)
        assertEquals(listOf(h, w, w * h * 3 / 2), listOf(rotated.width, rotated.height, rotated.data.size))
        assertEquals(PixelFormat.NV21, rotated.format)

        // restoreOrientation gives the input's size back; the frame passed through unchanged, so
        // the original bytes are returned.
        val restored = engine.processYuv(nv21, PixelFormat.NV12, w, h, rotation = -90, timestampNs = 2,
            restoreOrientation = true)
        assertEquals(w to h, restored.width to restored.height)
        assertArrayEquals(nv21, restored.data)

        assertNotEquals(0, engine.processYuvToTexture(nv21, PixelFormat.I420, w, h, rotation = 180))

        // Android camera planes: interleaved chroma with a pixel stride of 2 and padded rows.
        val y = ByteArray(80 * h)
        val uv = ByteArray(80 * h / 2)
        val planes = engine.processYuvPlanes(y, 80, uv, 80, 2, uv, 80, 2, w, h, PixelFormat.I420,
            rotation = 270, mirrorV = true, timestampNs = 3)
        assertEquals(listOf(h, w, w * h * 3 / 2), listOf(planes.width, planes.height, planes.data.size))
        assertEquals(PixelFormat.I420, planes.format)
    }

    @Test
    fun `processRgba returns the frame and captureFrame returns the same frame after it`() {
        val rgba = ByteArray(4 * 3 * 4) { (it * 7).toByte() }
        val out = engine.processRgba(rgba, 4, 3, 0)
        assertEquals(4 to 3, out.width to out.height)
        assertArrayEquals(rgba, out.data)

        out.data.fill(0) // the caller's copy is its own
        repeat(2) { assertArrayEquals(rgba, engine.captureFrame().data) }

        // A frame of another size reuses the upload bridge.
        val small = ByteArray(2 * 2 * 4) { 9 }
        assertArrayEquals(small, engine.processRgba(small, 2, 2, 1).data)
        assertArrayEquals(small, engine.captureFrame().data)
    }

    @Test
    fun `bad sizes, rotations, matrices, YUV lengths, strides and timestamps are refused`() {
        val yuv = ByteArray(64 * 48 * 3 / 2)
        val plane = ByteArray(64 * 48)
        val refusals = listOf<ThrowingRunnable>(
            ThrowingRunnable { engine.processTexture(1, 0, 48) },
            ThrowingRunnable { engine.processTexture(1, 64, 4097) },
            ThrowingRunnable { engine.processTexture(1, 64, 48, rotation = 45) },
            ThrowingRunnable { engine.processOes(1, 64, 48, FloatArray(15)) },
            ThrowingRunnable { engine.processYuv(yuv, PixelFormat.NV21, 63, 48, timestampNs = 0) },
            ThrowingRunnable { engine.processYuv(yuv.copyOf(100), PixelFormat.NV21, 64, 48, timestampNs = 0) },
            ThrowingRunnable { engine.processYuv(yuv, PixelFormat.NV21, 64, 48, timestampNs = -1) },
            ThrowingRunnable { engine.processYuvToTexture(yuv, PixelFormat.NV12, 64, 48, rotation = 100) },
            ThrowingRunnable { engine.processYuvToTexture(yuv.copyOf(100), PixelFormat.NV12, 64, 48) },
            ThrowingRunnable { engine.processYuvPlanes(plane, 63, plane, 32, 1, plane, 32, 1, 64, 48, timestampNs = 0) },
            ThrowingRunnable { engine.processYuvPlanes(plane, 64, plane, 31, 1, plane, 32, 1, 64, 48, timestampNs = 0) },
            ThrowingRunnable { engine.processYuvPlanes(plane, 64, plane, 32, 1, plane, 32, 0, 64, 48, timestampNs = 0) },
            ThrowingRunnable { engine.processYuvPlanes(plane, 64, plane, 32, 1, plane, 32, 1, 64, 48, timestampNs = -1) },
            ThrowingRunnable { engine.processRgba(ByteArray(4 * 4 * 4 - 1), 4, 4, 0) },
            ThrowingRunnable { engine.processRgba(ByteArray(0), 0, 4, 0) },
            ThrowingRunnable { engine.processRgba(ByteArray(4 * 4 * 4), 4, 4, -1) },
            ThrowingRunnable { engine.setLipstick(floatArrayOf(1f, 0f, 0f), 1f) },
            ThrowingRunnable { engine.setLipstick(floatArrayOf(1f, Float.NaN, 0f, 1f), 1f) },
            ThrowingRunnable { engine.setLipstick(null, Float.POSITIVE_INFINITY) },
            ThrowingRunnable { engine.setBlush("peach", Float.NaN) },
            ThrowingRunnable { engine.setEyebrow("soft", Float.NEGATIVE_INFINITY) },
            ThrowingRunnable { engine.setEyeMakeup("daily", Float.NaN) },
            ThrowingRunnable { engine.setVirtualBackgroundTexture(3, 64, 48, false, FloatArray(4)) },
            ThrowingRunnable { engine.setVirtualBackgroundTexture(3, 5000, 48) },
        )
        refusals.forEachIndexed { index, call ->
            assertThrows("refusal $index", IllegalArgumentException::class.java, call)
        }
        // The refusals left the engine usable.
        assertArrayEquals(ByteArray(16), engine.processRgba(ByteArray(16), 2, 2, 0).data)
    }
}
