/*
 * Value record describing a sticker pack and its optional archive download.
 */
package ai.solribex.samples

data class StickerPackSpec(
    val id: String,
    val name: String,
    val category: String,
    val isGesture: Boolean,
    val archiveFormat: String?,
    val archiveUrl: String?,
    val archiveSha256: String?,
    val archiveBytes: Long
)
