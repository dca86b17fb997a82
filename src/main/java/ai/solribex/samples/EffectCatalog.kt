/*
 * Holds the fixed catalog of beauty effects: slider parameters for skin and face shape, option
 * lists for backgrounds, lighting, chroma key, makeup, stickers, gestures and low light, and
 * lipstick shades with four color floats each. Every option list is an ordered list of
 * EffectChoice whose first entry has a null key labeled 关闭, so index 0 is the off choice in each.
 * Lipsticks are the only list without such an entry. filterName turns a filter key into a display
 * label by splitting off trailing digits and looking up the remaining family name.
 */
package ai.solribex.samples

internal object EffectCatalog {
    /**
     * Every skin entry passes only a key and a label, unlike the shape list below.
     */
    val skin = listOf(
        EffectParameter("smooth", "磨皮"),
        EffectParameter("white", "美白"),
        EffectParameter("rosy", "红润"),
        EffectParameter("aegyoSal", "卧蚕"),
        EffectParameter("sharpen", "锐化"),
        EffectParameter("clarity", "清晰"),
        EffectParameter("delspot", "祛斑痘"),
        EffectParameter("eyeBright", "亮眼"),
        EffectParameter("toothWhiten", "美牙"),
        EffectParameter("removePouch", "去黑眼圈"),
        EffectParameter("removeNasolabial", "去法令纹"),
        EffectParameter("faceThree", "五官立体")
    )

    /**
     * Some entries pass a third argument of 0.5f and the rest omit it, so both constructor forms
     * appear in one list.
     */
    val shape = listOf(
        EffectParameter("slim", "瘦脸"),
        EffectParameter("cheekV", "V 脸"),
        EffectParameter("cheekNarrow", "窄脸"),
        EffectParameter("cheekShort", "短脸"),
        EffectParameter("cheekSmall", "小脸"),
        EffectParameter("cheekbones", "颧骨"),
        EffectParameter("lowerJaw", "下颌骨"),
        EffectParameter("eyes", "大眼"),
        EffectParameter("eyeCircle", "圆眼"),
        EffectParameter("chin", "下巴", 0.5f),
        EffectParameter("forehead", "额头", 0.5f),
        EffectParameter("nose", "瘦鼻"),
        EffectParameter("mouth", "嘴型", 0.5f),
        EffectParameter("lipThick", "唇厚", 0.5f),
        EffectParameter("eyeHeight", "眼睛高度", 0.5f),
        EffectParameter("canthus", "开眼角"),
        EffectParameter("eyeLid", "眼睑下至"),
        EffectParameter("eyeSpace", "眼距", 0.5f),
        EffectParameter("eyeRotate", "眼睛倾斜", 0.5f),
        EffectParameter("longNose", "鼻长", 0.5f),
        EffectParameter("philtrum", "人中", 0.5f),
        EffectParameter("smile", "微笑嘴角"),
        EffectParameter("browHeight", "眉高", 0.5f),
        EffectParameter("browSpace", "眉间距", 0.5f),
        EffectParameter("browThick", "眉毛粗细", 0.5f)
    )

    /**
     * Concatenates into a new list with the 12 skin entries first and the 25 shape entries after,
     * so indices 0 to 11 are skin and 12 to 36 are shape.
     */
    val parameters = skin + shape

    val backgrounds = listOf(
        EffectChoice(null, "关闭"),
        EffectChoice("blur", "背景虚化"),
        EffectChoice("office", "办公室"),
        EffectChoice("studio", "影棚"),
        EffectChoice("lounge", "客厅"),
        EffectChoice("dynamic", "动态流光")
    )

    val studioLights = listOf(
        EffectChoice(null, "关闭"),
        EffectChoice("studio_key", "影棚"),
        EffectChoice("cinematic_cool", "冷调"),
        EffectChoice("color_pop", "留色")
    )

    val chromaKeys = listOf(
        EffectChoice(null, "关闭"),
        EffectChoice("green", "绿幕"),
        EffectChoice("blue", "蓝幕"),
        EffectChoice("smoothness", "边缘羽化"),
        EffectChoice("spill", "去溢色")
    )

    val blushes = listOf(
        EffectChoice(null, "关闭"),
        EffectChoice("peach", "日常"),
        EffectChoice("apricot", "甜橙"),
        EffectChoice("rose", "蔷薇"),
        EffectChoice("berry", "知性"),
        EffectChoice("sunburn", "冻伤"),
        EffectChoice("tipsy", "微醺")
    )

    val eyebrows = listOf(
        EffectChoice(null, "关闭"),
        EffectChoice("natural", "自然"),
        EffectChoice("soft", "柔雾"),
        EffectChoice("wild", "野生"),
        EffectChoice("arch", "弯月"),
        EffectChoice("fine", "细挑"),
        EffectChoice("bold", "英气")
    )

    /**
     * Plain makeup keys and keys with a lens: prefix share this one list after the null entry.
     */
    val eyeMakeups = listOf(
        EffectChoice(null, "关闭"),
        EffectChoice("daily", "日常裸棕"),
        EffectChoice("sweet", "纯欲蜜桃"),
        EffectChoice("smoky", "轻烟熏"),
        EffectChoice("glam", "碎钻闪耀"),
        EffectChoice("cool", "清冷蓝灰"),
        EffectChoice("forest", "森系微醺"),
        EffectChoice("lens:amber_brown", "美瞳·琥珀"),
        EffectChoice("lens:milk_tea", "美瞳·奶咖"),
        EffectChoice("lens:mist_gray", "美瞳·冷灰"),
        EffectChoice("lens:hazel_gold", "美瞳·榛果"),
        EffectChoice("lens:ocean_blue", "美瞳·蓝灰"),
        EffectChoice("lens:olive_green", "美瞳·橄榄")
    )

    val stickers = listOf(
        EffectChoice(null, "关闭"),
        EffectChoice("cat_ears", "猫耳"),
        EffectChoice("cyber_glasses", "赛博眼镜"),
        EffectChoice("star_bandaid", "星星创可贴"),
        EffectChoice("anchor_hud", "锚点 HUD")
    )

    /**
     * Its only non-null key, anchor_hud, is also a key in stickers.
     */
    val gestures = listOf(
        EffectChoice(null, "关闭"),
        EffectChoice("anchor_hud", "手势 HUD")
    )

    val lowLights = listOf(
        EffectChoice(null, "关闭"),
        EffectChoice("auto", "智能暗光"),
        EffectChoice("night", "夜播增强"),
        EffectChoice("backlit", "逆光补光")
    )

    /**
     * Each shade carries four floats in a FloatArray, and this list has no null-key entry.
     */
    val lipsticks = listOf(
        LipstickShade("coral", "珊瑚色", floatArrayOf(0.611f, 0.352f, 0.352f, 0.50f)),
        LipstickShade("grapefruit", "西柚色", floatArrayOf(0.752f, 0.267f, 0.231f, 0.543f)),
        LipstickShade("rosewood", "豆沙粉", floatArrayOf(0.713f, 0.374f, 0.409f, 0.517f)),
        LipstickShade("tangerine", "元气橘", floatArrayOf(0.786f, 0.326f, 0.252f, 0.629f)),
        LipstickShade("vintage", "复古红", floatArrayOf(0.476f, 0.018f, 0.025f, 0.777f))
    )

    data class LipstickShade(
        val key: String,
        val name: String,
        val rgba: FloatArray
    )

    /**
     * Known family prefixes map to a fixed name followed by the digit suffix; any other key gets a
     * label built from its hash.
     */
    fun filterName(key: String): String {
        // Trailing digits are the variant number; the rest names the filter family.
        val prefix = key.trimEnd { it.isDigit() }
        // The lookup map is rebuilt on every call.
        val names = mapOf(
            "natural" to "自然",
            "warm" to "暖调",
            "cool" to "冷调",
            "mono" to "黑白",
            "fresh" to "清新",
            "stylized" to "个性",
            "muted" to "柔灰",
            "peach" to "蜜桃",
            "rose" to "玫瑰",
            "bright" to "明亮"
        )
        val base = names[prefix]
        // Example: warm12 trims to warm, maps to 暖调 and yields 暖调 12; natural has no digits, so
        // the suffix is empty and the result is 自然 followed by a space. warm2b keeps its b, so the
        // prefix warm2b is unknown and the label becomes 光谱 plus up to four trailing hex digits of
        // the hash, read as unsigned so a negative hash prints without a minus sign.
        return if (base == null) "光谱 ${key.hashCode().toUInt().toString(16).takeLast(4)}" else "$base ${key.removePrefix(prefix)}"
    }
}
