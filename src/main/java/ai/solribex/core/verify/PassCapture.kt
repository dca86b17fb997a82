package ai.solribex.core.verify

/** One per-pass readback, with the uniform table needed to explain it. */
@Suppress("ArrayInDataClass") // RGBA pixel data
data class PassCapture(
    val pass: PassId,
    val texture: Int,
    val width: Int,
    val height: Int,
    val bytes: ByteArray,
    /** name -> live values read back from the program current at capture time. */
    val uniforms: Map<String, List<Number>>,
    /** "" when the pass is untagged. */
    val variant: String
)
