/*
 * Maps hand-side codes to LEFT or RIGHT, any other code to UNKNOWN.
 */
package ai.solribex.core

enum class Handedness(val code: Int) {
    UNKNOWN(0), LEFT(1), RIGHT(2);

    companion object {
        @JvmStatic
        fun fromCode(code: Int): Handedness = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
