package ai.solribex.core.verify

/** One per captured pass; [id] is its numeric tag. */
enum class PassId(val id: Int) {
    /**
     * Tags are not contiguous: makeup sub-passes use 20–24, warp sub-passes 30–32, and FINAL is
     * 99.
     */
    MASK1(1), MASK2(2), BEAUTY(3), LARGE_SMOOTH(4), SMALL_BLUR(5), LOCAL(6),
    DETAIL(7), MAKEUP_EARLY(8), COLOR(9), LUT(10), MAKEUP(11), WARP(12),

    // Makeup sub-passes.
    MK_BLUSHER(20), MK_EYESHADOW(21), MK_LIP_MASK(22), MK_LIP(23),
    MK_EYEBROW(24),

    // Warp sub-passes.
    WARP_FIELD(30), WARP_FIELD_BLUR(31), WARP_APPLY(32),

    /** The app's final output. */
    FINAL(99)
}
