package ai.solribex.samples

import ai.solribex.core.FaceParams
import ai.solribex.core.SkinParams
import android.content.Context

internal object ProcessorFactory {
    /**
     * Builds the choice lists. A null id always comes first and means no makeup or no filter.
     */
    fun resources(context: Context): EffectResources {
        val assets = context.assets
        // Built-in and asset filter ids are merged, de-duplicated and then sorted, so each id is
        // listed once.
        val filters = (HostFilters.builtIn(assets) + HostFilters.ids(assets))
            .distinct()
            .sorted()
            .map { EffectChoice(it, EffectCatalog.filterName(it)) }
        val makeup = MakeupAssets.load(assets)
        return EffectResources(
            styles = listOf(EffectChoice(null, "无妆")) + makeup.choices,
            filters = listOf(EffectChoice(null, "原色")) + filters,
            error = if (makeup.complete) {
                null
            } else {
                "妆容资源不完整，请重新安装完整示例"
            },
        )
    }

    fun create(context: Context): BeautyProcessor = EngineBeautyProcessor(context)

    /**
     * Only smoothing is scaled, so 0.5 becomes 3.0. Every other strength passes through unchanged.
     */
    internal fun skinParams(state: EffectState): SkinParams = SkinParams(
        smoothStrength = state.smooth * 6f,
        whiteStrength = state.white,
        rosyStrength = state.rosy,
        sharpenStrength = state.value("sharpen"),
        clarityStrength = state.value("clarity"),
        deleteSpot = state.value("delspot"),
        eyeBrighten = state.value("eyeBright"),
        toothWhiten = state.value("toothWhiten"),
        removePouch = state.value("removePouch"),
        removeNasolabialFolds = state.value("removeNasolabial"),
        faceThreeDivisions = state.value("faceThree"),
        aegyoSalStrength = state.value("aegyoSal"),
    )

    /**
     * Slim and eye size come from dedicated fields. All other shape values are read by key.
     */
    internal fun faceParams(state: EffectState): FaceParams = FaceParams(
        slimStrength = state.slim,
        cheekV = state.value("cheekV"),
        cheekNarrow = state.value("cheekNarrow"),
        cheekShort = state.value("cheekShort"),
        cheekSmall = state.value("cheekSmall"),
        cheekBones = state.value("cheekbones"),
        jawBone = state.value("lowerJaw"),
        eyeEnlarge = state.eyes,
        eyeCircle = state.value("eyeCircle"),
        chinSlim = state.value("chin"),
        foreheadSlim = state.value("forehead"),
        noseSlim = state.value("nose"),
        mouthSize = state.value("mouth"),
        lipThick = state.value("lipThick"),
        eyeHeight = state.value("eyeHeight"),
        canthus = state.value("canthus"),
        eyeLid = state.value("eyeLid"),
        eyeSpace = state.value("eyeSpace"),
        eyeRotate = state.value("eyeRotate"),
        longNose = state.value("longNose"),
        philtrum = state.value("philtrum"),
        smile = state.value("smile"),
        browHeight = state.value("browHeight"),
        browSpace = state.value("browSpace"),
        browThick = state.value("browThick"),
    )
}
