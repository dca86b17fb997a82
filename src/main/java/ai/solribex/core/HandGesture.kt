/*
 * Maps integer gesture codes, such as those unpacked by HandAnchor, to named gestures.
 */
package ai.solribex.core

/**
 * 手势类型。未知 code 映射为 [NONE]。
 */
enum class HandGesture(val code: Int) {
    NONE(0),
    FINGER_HEART(1),
    TWO_HAND_HEART(2),
    VICTORY(3),
    THUMBS_UP(4),
    OK(5),
    OPEN_PALM(6),
    FIST(7),
    POINT_UP(8),
    LOVE_YOU(9),
    SIX_SIX_SIX(10),
    PISTOL(11),
    FIST_PALM(12),
    NAMASTE(13);

    companion object {
        /**
         * Linear scan over entries; a code outside 0..13 returns NONE.
         */
        @JvmStatic
        fun fromCode(code: Int): HandGesture = entries.firstOrNull { it.code == code } ?: NONE
    }
}
