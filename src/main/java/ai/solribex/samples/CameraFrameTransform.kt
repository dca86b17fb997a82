package ai.solribex.samples

import android.opengl.Matrix

object CameraFrameTransform {
    fun dimensions(width: Int, height: Int, producer: FloatArray): Pair<Int, Int> =
        if (kotlin.math.abs(producer[1]) > kotlin.math.abs(producer[0])) height to width
        else width to height

    fun unmirrored(producer: FloatArray, result: FloatArray) {
        producer.copyInto(result)
        // A positive 2x2 determinant means the frame is mirrored; flip it back horizontally.
        val determinant = producer[0] * producer[5] - producer[1] * producer[4]
        if (determinant > 0f) {
            // Post-multiplied, so texture x becomes 1 - x before the producer matrix applies.
            Matrix.translateM(result, 0, 1f, 0f, 0f)
            Matrix.scaleM(result, 0, -1f, 1f, 1f)
        }
    }
}
