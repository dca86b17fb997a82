/*
 * Checks EffectState, the sample's effect settings: each with-call returns a state whose field is
 * read back clamped or refused, a selected style lends its filter and ties the filter intensity to
 * makeup until the user grades it, and save and restore go through a Bundle, handing back the
 * given fallback when the saved data does not line up.
 */
package ai.solribex.samples

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EffectStateTest {
    /**
     * A style choice with a key, a label and the filter it brings.
     */
    private val neon = EffectChoice("neon", "霓虹", "cool1")

    @Test
    fun `values are clamped and keys unknown to the catalog are refused`() {
        val state = EffectState.defaults()
        // Values are clamped to 0..1, and NaN becomes 0 instead of passing through.
        assertEquals(1f, state.withValue("smooth", 1.4f).smooth, 0f)
        assertEquals(0f, state.withValue("smooth", Float.NaN).smooth, 0f)
        assertEquals(0f, state.withValue("white", -0.2f).white, 0f)
        assertEquals("coral", state.withLipstick("coral").lipstick)
        // Names the catalog lacks, such as "gold", leave the field null instead of keeping the
        // text.
        assertNull(state.withLipstick("gold").lipstick)
        assertNull(state.withBlush("gold").blush)
        assertNull(state.withEyebrow("gold").eyebrow)
        assertEquals("lens:milk_tea", state.withEyeMakeup("lens:milk_tea").eyeMakeup)
        assertNull(state.withEyeMakeup("gold").eyeMakeup)
        assertNull(state.withLowLight("gold").lowLight)
        assertNull(state.withSticker("anchor_hud").sticker)
        assertNull(state.withSticker(" ").sticker)
        // The face count is clamped to 1..4, so 7 gives 4 and 0 gives 1; a negative budget becomes
        // 0 and NaN the default budget asserted here.
        state.withTracking(7, -5f).let { assertEquals(4, it.maxFaces); assertEquals(0f, it.frameBudgetMs, 0f) }
        state.withTracking(0, Float.NaN).let { assertEquals(1, it.maxFaces); assertEquals(33.333332f, it.frameBudgetMs, 0f) }
    }

    @Test
    fun `a style binds the filter intensity to makeup until the filter is graded`() {
        // Selecting the style copies the current makeup strength, 0.6, into the filter intensity.
        val styled = EffectState.defaults().withValue("makeup", 0.6f).selectStyle(neon)
        assertEquals("cool1", styled.filter)
        assertEquals(0.6f, styled.filterIntensity, 0f)
        val moved = styled.withValue("makeup", 0.3f)
        assertEquals(0.3f, moved.filterIntensity, 0f)
        // Setting the filter intensity directly ends the tie, so a later makeup change to 0.5
        // leaves it at 0.9.
        val graded = moved.withValue("filterIntensity", 0.9f).withValue("makeup", 0.5f)
        assertEquals(0.9f, graded.filterIntensity, 0f)
        assertFalse(graded.filterFollowsMakeup)
        // Leaving the style drops a filter that followed it, and keeps one the user graded.
        assertNull(moved.selectStyle(null).filter)
        assertEquals("cool1", graded.selectStyle(EffectChoice(null, "无妆")).filter)
        assertNull(graded.selectStyle(null).style)
    }

    @Test
    fun `save and restore, with fallbacks for missing or altered data`() {
        val state = EffectState.defaults().selectStyle(neon).withLipstick("coral")
            .withValue("chin", 0.7f).withTracking(3, 16.67f)
        val saved = Bundle().also(state::save)
        val restored = EffectState.restore(saved)
        assertEquals("neon", restored.style)
        assertEquals("cool1", restored.filter)
        assertEquals("coral", restored.lipstick)
        assertTrue(restored.filterFollowsMakeup)
        assertEquals(0.7f, restored.value("chin"), 0f)
        assertEquals(3, restored.maxFaces)
        assertEquals(16.67f, restored.frameBudgetMs, 0f)

        val fallback = EffectState.maleDefaults()
        // assertSame: the fallback instance itself comes back for a null bundle, for keys without
        // values, and for a values array whose length differs from the saved one.
        assertSame(fallback, EffectState.restore(null, fallback))
        assertSame(fallback, EffectState.restore(Bundle().apply { putStringArray("effectKeys", arrayOf("smooth")) }, fallback))
        assertSame(fallback, EffectState.restore(Bundle(saved).apply { putFloatArray("effectValues", floatArrayOf(0.1f)) }, fallback))
        // A bundle that still lines up is restored field by field with each bad entry cleaned: the
        // unknown lipstick to null, 7 faces to 4, a NaN budget to the default, and values of 3
        // clamped to 1.
        val altered = EffectState.restore(Bundle(saved).apply {
            putString("effectLipstick", "gold")
            putInt("effectFaces", 7)
            putFloat("effectBudget", Float.NaN)
            putFloatArray("effectValues", FloatArray(getFloatArray("effectValues")!!.size) { 3f })
        })
        assertNull(altered.lipstick)
        assertEquals(4, altered.maxFaces)
        assertEquals(33.333332f, altered.frameBudgetMs, 0f)
        assertEquals(1f, altered.value("chin"), 0f)
    }
}
