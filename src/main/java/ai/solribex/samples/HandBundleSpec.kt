/*
 * Value record of a bundle's id, version, URL, hash and size.
 */
package ai.solribex.samples

data class HandBundleSpec(
    val id: String,
    val version: String,
    val bundleUrl: String,
    val bundleSha256: String,
    val bundleBytes: Long
)
