package ai.solribex.core

/** Tightly packed RGBA pixels, width * height * 4 bytes, top row first. */
@Suppress("ArrayInDataClass")
data class RgbaImage(val width: Int, val height: Int, val data: ByteArray)
