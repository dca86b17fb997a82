package ai.solribex.core

/** Told on the main thread when the licence status becomes unusable. */
fun interface LicenseErrorListener {
    fun onLicenseError(status: LicenseStatus)
}
