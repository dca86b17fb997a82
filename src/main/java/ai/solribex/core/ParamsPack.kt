/*
 * Converts a ParamsSnapshot to and from a flat 46-float PackedParams, with the string settings
 * carried alongside. Positions in the vector are fixed by the order of fields, and pack and unpack
 * must use the same indices. Any new parameter needs matching edits in fields, pack and unpack.
 */
package ai.solribex.core

object ParamsPack {
    /**
     * Names the vector slots in index order. Its size is the length unpack demands, and each
     * name's position must equal the index pack writes.
     */
    val fields = listOf(
        "blur", "white", "red",
        "shape_faceSlimming", "shape_faceVTaper", "shape_faceNarrowing", "shape_faceShortening",
        "shape_faceShrinking", "shape_cheekboneWidth", "shape_jawWidth", "shape_eyeScale",
        "shape_eyeRoundness", "shape_chinLength", "shape_foreheadHeight", "shape_noseWidth",
        "shape_mouthSize", "shape_lipFullness", "shape_eyePosition", "shape_eyeCornerOpening",
        "shape_eyelidFold", "shape_eyeDistance", "shape_eyeTilt", "shape_noseLength",
        "shape_philtrumLength", "shape_mouthCorners", "shape_browPosition", "shape_browDistance",
        "shape_browThickness", "skin_sharpness", "skin_texture", "skin_blemishRemoval",
        "skin_eyeBrightening", "skin_teethWhitening", "skin_undereyeBags", "skin_smileLines",
        "skin_faceContour", "makeupIntensity", "filterIntensity", "debugLipFull", "debugCaptureLipInput", "lipstickR",
        "lipstickG", "lipstickB", "lipstickA", "lipstickStrength", "skin_aegyoSal",
    )

    /**
     * Writes values in the same order as fields. Booleans become 1f or 0f, and lipstickRgba must
     * hold at least 4 elements or indexing throws. aegyoSal comes last at index 45, apart from the
     * other skin values at 28..35.
     */
    fun pack(p: ParamsSnapshot): PackedParams {
        val values = floatArrayOf(
            p.blur,
            p.white,
            p.red,
            p.shape.faceSlimming,
            p.shape.faceVTaper,
            p.shape.faceNarrowing,
            p.shape.faceShortening,
            p.shape.faceShrinking,
            p.shape.cheekboneWidth,
            p.shape.jawWidth,
            p.shape.eyeScale,
            p.shape.eyeRoundness,
            p.shape.chinLength,
            p.shape.foreheadHeight,
            p.shape.noseWidth,
            p.shape.mouthSize,
            p.shape.lipFullness,
            p.shape.eyePosition,
            p.shape.eyeCornerOpening,
            p.shape.eyelidFold,
            p.shape.eyeDistance,
            p.shape.eyeTilt,
            p.shape.noseLength,
            p.shape.philtrumLength,
            p.shape.mouthCorners,
            p.shape.browPosition,
            p.shape.browDistance,
            p.shape.browThickness,
            p.skin.sharpness,
            p.skin.texture,
            p.skin.blemishRemoval,
            p.skin.eyeBrightening,
            p.skin.teethWhitening,
            p.skin.undereyeBags,
            p.skin.smileLines,
            p.skin.faceContour,
            p.makeupIntensity,
            p.filterIntensity,
            if (p.debugLipFull) 1f else 0f,
            if (p.debugCaptureLipInput) 1f else 0f,
            p.lipstickRgba[0],
            p.lipstickRgba[1],
            p.lipstickRgba[2],
            p.lipstickRgba[3],
            p.lipstickStrength,
            p.skin.aegyoSal,
        )
        // Neither styleKey nor filterName fits the float vector, so both pass through unchanged.
        return PackedParams(values, p.styleKey, p.filterName)
    }

    /**
     * Throws IllegalArgumentException unless the vector length is exactly fields.size (46).
     * FaceParams gets indices 3..27 by position, so its constructor parameter order must match the
     * shape_ names in fields.
     */
    fun unpack(p: PackedParams): ParamsSnapshot {
        require(p.values.size == fields.size)
        val v = p.values
        return ParamsSnapshot(
            blur = v[0],
            white = v[1],
            red = v[2],
            shape = FaceParams(
                v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13],
                v[14], v[15], v[16], v[17], v[18], v[19], v[20], v[21], v[22], v[23],
                v[24], v[25], v[26], v[27],
            ),
            skin = SkinParams(
                sharpness = v[28],
                texture = v[29],
                blemishRemoval = v[30],
                eyeBrightening = v[31],
                teethWhitening = v[32],
                undereyeBags = v[33],
                smileLines = v[34],
                faceContour = v[35],
                aegyoSal = v[45],
            ),
            makeupIntensity = v[36],
            filterIntensity = v[37],
            debugLipFull = v[38] != 0f,
            debugCaptureLipInput = v[39] != 0f,
            lipstickRgba = floatArrayOf(v[40], v[41], v[42], v[43]),
            lipstickStrength = v[44],
            styleKey = p.styleKey,
            filterName = p.filterName,
        )
    }
}
