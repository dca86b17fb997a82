/*
 * Adapts SolriBexEngine to the BeautyProcessor contract. apply turns an EffectState into engine
 * settings and decides whether a frame would come out unchanged. process then either returns the
 * texture untouched or sends it through the engine between two bridge flips. status reports face
 * tracking or a makeup problem. apply has to run before process so that neutral reflects the
 * current settings.
 */
package ai.solribex.samples

import ai.solribex.core.SolriBexEngine
import android.content.Context
import kotlin.math.roundToInt

internal class EngineBeautyProcessor(context: Context) : BeautyProcessor {
    private val makeup = MakeupAssets.load(context.assets)
    /**
     * Host filters are registered once, while the engine is built, so every later setFilter call
     * can name them.
     */
    private val engine = SolriBexEngine(context.applicationContext).also { engine ->
        HostFilters.register(context.assets, engine)
    }
    private val bridge = SdkTextureBridge()
    private var neutral = false
    private var missingMakeup = false

    override fun available(): Boolean = SolriBexEngine.isSupported()

    override fun label(): String = "美颜与美妆"

    override fun apply(state: EffectState) {
        engine.skin = ProcessorFactory.skinParams(state)
        engine.face = ProcessorFactory.faceParams(state)
        // A style with no loaded makeup asset counts as absent, both in the neutral test and in
        // setMakeup.
        missingMakeup = state.style != null && state.style !in makeup.keys
        val lip = EffectCatalog.lipsticks.firstOrNull { it.key == state.lipstick }
        val lipIntensity = lip?.let { state.value("lipstick:${it.key}") } ?: 0f
        // The frame is neutral only if no lipstick shows, every catalog parameter sits at its
        // neutral value, no usable makeup applies and no filter has positive intensity. For
        // example, lipstick intensity 0 with filter intensity 0.3 is not neutral.
        neutral = lip == null || lipIntensity <= 0f
        if (neutral) {
            neutral = EffectCatalog.parameters.all { state.value(it.key) == it.neutral } &&
                (state.style == null || missingMakeup || state.makeup <= 0f) &&
                (state.filter == null || state.filterIntensity <= 0f)
        }
        engine.setMakeup(
            state.style?.takeUnless { missingMakeup || state.makeup <= 0f },
            state.makeup,
        )
        engine.setFilter(state.filter, state.filterIntensity)
        engine.setLipstick(lip?.rgba, lipIntensity)
        engine.maxFaces = state.maxFaces
        engine.frameBudgetMs = state.frameBudgetMs
    }

    override fun process(texture: Int, width: Int, height: Int): Int {
        if (neutral || !available()) return texture
        val input = bridge.flip(texture, width, height, 0)
        val output = engine.process(input, width, height)
        // If the engine hands back its input, the caller's original texture is returned rather
        // than being flipped back.
        return if (output == input) texture else bridge.flip(output, width, height, 1)
    }

    override fun status(): String {
        if (missingMakeup) return "妆容资源不完整，请重新安装完整示例"
        return (if (engine.faceDetected) "已识别 ${engine.faceCount} 人脸" else "将面部放入画面") +
            "  ·  ${engine.lastCostMs.roundToInt()} ms"
    }

    override fun resetTracking() = engine.resetSmoothing()

    override fun release() {
        engine.release()
        bridge.release()
    }
}
