/*
 * Wire formats between Kotlin and the native library: the parameter array (ParamsPack) and the
 * flat face and hand anchor arrays. Plain JUnit: nothing here needs Android.
 */
package ai.solribex.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Round-trips the flat parameter array through ParamsSnapshot and cuts face and hand anchor arrays
 * into fixed-size records, checking each value by its position.
 */
class PackingTest {
    @Test
    fun `ParamsPack packs and unpacks in the order of its field list and checks the length`() {
        // The field list fixes the slot order, so each expected value below is looked up by name
        // instead of by a hard-coded index.
        val fields = ParamsPack.fields
        // A distinct value per slot; the two flags must be 0 or 1 to survive the round trip.
        val values = FloatArray(fields.size) { it + 1f }
        values[fields.indexOf("debugLipFull")] = 1f
        values[fields.indexOf("debugCaptureLipInput")] = 0f
        // The two strings travel beside the float array and come back unchanged from pack.
        val snapshot = ParamsPack.unpack(PackedParams(values, "dawn", "warm1"))

        fun slot(name: String) = values[fields.indexOf(name)]
        assertEquals(slot("blur"), snapshot.blur)
        assertEquals(slot("shape_faceSlimming"), snapshot.shape.faceSlimming)
        assertEquals(slot("shape_eyeTilt"), snapshot.shape.eyeTilt)
        assertEquals(slot("shape_browThickness"), snapshot.shape.browThickness)
        assertEquals(slot("skin_sharpness"), snapshot.skin.sharpness)
        assertEquals(slot("skin_faceContour"), snapshot.skin.faceContour)
        assertEquals(slot("makeupIntensity"), snapshot.makeupIntensity)
        assertEquals(slot("filterIntensity"), snapshot.filterIntensity)
        assertTrue(snapshot.debugLipFull)
        // The lipstick colour is four named slots gathered into one RGBA array.
        assertArrayEquals(floatArrayOf(slot("lipstickR"), slot("lipstickG"), slot("lipstickB"), slot("lipstickA")),
            snapshot.lipstickRgba, 0f)
        assertEquals(slot("lipstickStrength"), snapshot.lipstickStrength)
        assertEquals(slot("skin_aegyoSal"), snapshot.skin.aegyoSal)

        val repacked = ParamsPack.pack(snapshot)
        // A delta of 0 demands an exact match, which holds because each slot was given a value
        // unpack keeps, the flags 1 and 0 included.
        assertArrayEquals(values, repacked.values, 0f)
        assertEquals("dawn" to "warm1", repacked.styleKey to repacked.filterName)

        // One float short or one too many is refused with IllegalArgumentException.
        for (size in listOf(fields.size - 1, fields.size + 1)) {
            assertThrows(IllegalArgumentException::class.java) {
                ParamsPack.unpack(PackedParams(FloatArray(size), null, null))
            }
        }
    }

    @Test
    fun `FaceAnchor unpacks whole 29-float records with their flag bits`() {
        assertEquals(emptyList<FaceAnchor>(), FaceAnchor.unpackAll(null))
        // 28 floats is one short of a record, so nothing is returned.
        assertEquals(emptyList<FaceAnchor>(), FaceAnchor.unpackAll(FloatArray(28)))

        // Two records and two trailing floats, which are ignored.
        val packed = FloatArray(2 * 29 + 2) { it.toFloat() }
        packed[28] = 5f // mouth open + head nod
        packed[29 + 28] = 2.9f // truncated to 2: eye blink
        // Flag bits as asserted below: bit 0 is mouth open, bit 1 eye blink and bit 2 head nod, so
        // 5 sets bits 0 and 2 and 2 sets bit 1.
        val faces = FaceAnchor.unpackAll(packed)

        assertEquals(2, faces.size)
        val first = faces[0]
        // Each record begins with its id, so the second record's id is its start offset 29.
        assertEquals(0, first.faceId)
        // Within a record, floats 1 to 4 are the rect, then points are pairs from offset 5, such
        // as foreheadTop at 5 and 6 and rightCheek at 23 and 24, then yaw, pitch and roll at 25 to
        // 27.
        assertEquals(NormalizedRect(1f, 2f, 3f, 4f), first.rect)
        assertEquals(AnchorPoint(5f, 6f), first.foreheadTop)
        assertEquals(AnchorPoint(23f, 24f), first.rightCheek)
        assertEquals(listOf(25f, 26f, 27f), listOf(first.yaw, first.pitch, first.roll))
        assertEquals(listOf(true, false, true), listOf(first.mouthOpen, first.eyeBlink, first.headNod))
        val second = faces[1]
        assertEquals(29, second.faceId)
        assertEquals(AnchorPoint(29f + 15f, 29f + 16f), second.noseTip)
        assertEquals(29f + 27f, second.roll)
        assertEquals(listOf(false, true, false), listOf(second.mouthOpen, second.eyeBlink, second.headNod))
    }

    @Test
    fun `HandAnchor unpacks whole 19-float records and maps unknown codes`() {
        assertEquals(emptyList<HandAnchor>(), HandAnchor.unpackAll(null))
        // A hand record needs 19 floats, so 18 yields nothing.
        assertEquals(emptyList<HandAnchor>(), HandAnchor.unpackAll(FloatArray(18)))

        val packed = FloatArray(2 * 19 + 2) { it.toFloat() }
        // Offset 1 holds the side code and offset 17 the gesture code; here 2 maps to RIGHT and 1
        // to FINGER_HEART.
        packed[1] = 2f; packed[17] = 1f // right hand, finger heart
        packed[19 + 1] = 7f; packed[19 + 17] = 99f // unknown side and gesture
        val hands = HandAnchor.unpackAll(packed)

        assertEquals(2, hands.size)
        val first = hands[0]
        assertEquals(0, first.handId)
        assertEquals(Handedness.RIGHT, first.handedness)
        // Score sits at offset 2, the rect at 3 to 6, points as pairs from 7 such as the wrist at
        // 7 and 8, and the gesture confidence at 18.
        assertEquals(2f, first.score)
        assertEquals(NormalizedRect(3f, 4f, 5f, 6f), first.rect)
        assertEquals(AnchorPoint(7f, 8f), first.wrist)
        assertEquals(AnchorPoint(15f, 16f), first.heartCenter)
        assertEquals(HandGesture.FINGER_HEART, first.gesture)
        assertEquals(18f, first.gestureConfidence)
        val second = hands[1]
        assertEquals(19, second.handId)
        // The unknown codes 7 and 99 map to UNKNOWN and NONE instead of being refused.
        assertEquals(Handedness.UNKNOWN, second.handedness)
        assertEquals(HandGesture.NONE, second.gesture)
        assertEquals(AnchorPoint(19f + 13f, 19f + 14f), second.indexTip)
    }
}
