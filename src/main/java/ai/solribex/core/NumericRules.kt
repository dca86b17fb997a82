/*
 * Collects numeric thresholds, clamps and yes/no tests as pure functions on one stateless object,
 * so each cutoff is defined in one place. Because nothing is stored, calls can come in any order
 * and from any thread.
 */
package ai.solribex.core

import kotlin.math.abs
import kotlin.math.max

const val JAW_BOOST = 0.6f
const val JAW_BOOST_YAW = 0.5f

object NumericRules {
    fun parallelDen(den: Float): Boolean = abs(den) < 1e-6f
    fun affineDegenerate(den: Float): Boolean = abs(den) < 1e-6f
    fun emptyAlpha(af: Double): Boolean = af == 0.0
    fun eyeMirror(sign: Float): Boolean = sign < 0f
    /**
     * Fades linearly with absolute yaw and reaches zero at JAW_BOOST_YAW or beyond, e.g. yawDeg
     * -0.25 gives 1 - 0.25/0.5 = 0.5, so 0.6 * 0.5 = 0.3.
     */
    fun jawBoost(yawDeg: Float): Float {
        val yaw = abs(yawDeg)
        return JAW_BOOST * (1f - yaw / JAW_BOOST_YAW).coerceIn(0f, 1f)
    }

    fun meanRadius(width: Float): Float = max(3f, width * 0.015f)
    fun validIntersection(u: Float, t: Float, best: Float): Boolean = u in 0f..1f && t > best
    fun unitLength(len: Float): Float = if (len > 1e-6f) len else 1f
    fun browVisible(alphaA: Int): Boolean = alphaA > 30

    /**
     * Maps 0.03..0.08 onto 0..1, e.g. 0.055 gives 0.025/0.05 = 0.5; values below 0.03 give 0.
     */
    fun lipOpenRatio(ratio: Float): Float = ((ratio - 0.03f) / 0.05f).coerceIn(0f, 1f)

    fun lipNoiseSpeed(delta: Float, dt: Float): Float =
        if (abs(delta) <= 0.00175f) 0f else delta / dt

    fun skinEnabled(strength: Float): Boolean = strength > 0f
    fun negativeActive(params: Float): Boolean = params < -0.001f
    fun positiveActive(params: Float): Boolean = params > 0.001f
    fun singleActive(params: Float): Boolean = params > 0.001f
    fun positiveNeed(need: Float): Boolean = need > 0f
    fun positiveSum(wSum: Double): Boolean = wSum > 0.0

    /**
     * Written as a negated less-than, so a NaN score is accepted; the same holds for a NaN scale
     * on the next line.
     */
    fun faceScoreAccepted(score: Float): Boolean = !(score < 0.5f)
    fun lipScaleValid(scale: Float): Boolean = !(scale < 1f)

    fun rawYaw(deg: Float): Float = deg.coerceIn(-1.5f, 1.5f)
    fun rawPitch(deg: Float): Float = deg.coerceIn(-1f, 2.5f)
    fun detectorLogit(value: Float): Float = value.coerceIn(-100f, 100f)
    fun minimumWidth(width: Float): Float = width.coerceAtLeast(1f)
    fun minimumAxis(axis: Float): Float = axis.coerceAtLeast(0.001f)
    fun stripRatio(ratio: Float): Float = ratio.coerceIn(0.05f, 0.95f)
    fun nonLeft(index: Float): Boolean = index <= 0f

    fun oneEuroDt(dt: Float): Float = dt.coerceIn(0.001f, 0.2f)
    fun lipDt(dt: Float): Float = dt.coerceIn(0.001f, 0.1f)
    fun oneEuroFresh(inited: Boolean, dt: Float): Boolean = !inited || dt <= 0f
    /**
     * Treats the sample as a restart when there is no prior timestamp, time did not advance, or
     * the gap exceeds 250_000_000.
     */
    fun lipFresh(last: Long, ts: Long): Boolean =
        last == 0L || ts <= last || ts - last > 250_000_000L
}
