package ai.solribex.core

/**
 * YUV 帧。
 * data 为按 format 排布的平面数据。
 */
class YuvFrame(
    val width: Int,
    val height: Int,
    val format: PixelFormat,
    val data: ByteArray,
)
