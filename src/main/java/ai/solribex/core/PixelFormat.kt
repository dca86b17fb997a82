package ai.solribex.core

/** YUV 4:2:0 layouts; [code] is the value passed to native. */
enum class PixelFormat(val code: Int) {
    NV12(0),
    NV21(1),
    I420(2),
}
