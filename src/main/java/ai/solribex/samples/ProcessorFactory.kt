/*
 * Builds what the samples need from the app's assets and the current EffectState: the lists of
 * selectable styles and filters, the BeautyProcessor, and the engine's skin and face parameter
 * objects. EngineBeautyProcessor.apply calls skinParams and faceParams on each state change. They
 * map catalog keys one to one onto engine fields.
 */
package ai.solribex.samples

import ai.solribex.core.FaceParams
import ai.solribex.core.SkinParams
import android.content.Context

internal object ProcessorFactory {
    fun resources(context: Context): EffectResources {
        val assets = context.assets
        // Built-in and host filter ids are merged, deduplicated and sorted, so an id found in both
        // sources appears once and the order is stable.
        val filters = (HostFilters.builtIn(assets) + HostFilters.ids(assets))
            .distinct()
            .sorted()
            .map { EffectChoice(it, EffectCatalog.filterName(it)) }
        val makeup = MakeupAssets.load(assets)
        return EffectResources(
            styles = listOf(EffectChoice(null, "无妆")) + makeup.choices,
            filters = listOf(EffectChoice(null, "原色")) + filters,
            makeupIssue = if (makeup.complete) {
                null
            } else {
                "妆容资源不完整，请重新安装完整示例"
            },
        )
    }

    fun create(context: Context): BeautyProcessor = EngineBeautyProcessor(context)

    internal fun skinParams(state: EffectState): SkinParams = SkinParams(
        smoothing = state.smooth * 6f,
        brightening = state.white,
        rosiness = state.rosy,
        sharpness = state.value("sharpen"),
        texture = state.value("clarity"),
        blemishRemoval = state.value("delspot"),
        eyeBrightening = state.value("eyeBright"),
        teethWhitening = state.value("toothWhiten"),
        undereyeBags = state.value("removePouch"),
        smileLines = state.value("removeNasolabial"),
        faceContour = state.value("faceThree"),
        aegyoSal = state.value("aegyoSal"),
    )

    internal fun faceParams(state: EffectState): FaceParams = FaceParams(
        faceSlimming = state.slim,
        faceVTaper = state.value("cheekV"),
        faceNarrowing = state.value("cheekNarrow"),
        faceShortening = state.value("cheekShort"),
        faceShrinking = state.value("cheekSmall"),
        cheekboneWidth = state.value("cheekbones"),
        jawWidth = state.value("lowerJaw"),
        eyeScale = state.eyes,
        eyeRoundness = state.value("eyeCircle"),
        chinLength = state.value("chin"),
        foreheadHeight = state.value("forehead"),
        noseWidth = state.value("nose"),
        mouthSize = state.value("mouth"),
        lipFullness = state.value("lipThick"),
        eyePosition = state.value("eyeHeight"),
        eyeCornerOpening = state.value("canthus"),
        eyelidFold = state.value("eyeLid"),
        eyeDistance = state.value("eyeSpace"),
        eyeTilt = state.value("eyeRotate"),
        noseLength = state.value("longNose"),
        philtrumLength = state.value("philtrum"),
        mouthCorners = state.value("smile"),
        browPosition = state.value("browHeight"),
        browDistance = state.value("browSpace"),
        browThickness = state.value("browThick"),
    )
}
