/*
 * Declares an effect stage, configured with EffectState, that turns a texture and size into an
 * Int.
 */
package ai.solribex.samples

interface BeautyProcessor {
    fun available(): Boolean
    fun status(): String
    fun label(): String
    fun apply(state: EffectState)
    fun process(texture: Int, width: Int, height: Int): Int
    fun resetTracking()
    fun release()
}
