package ai.solribex.core

import org.json.JSONException
import org.json.JSONObject

/** Licence states reported by the native licence client; only [VALID] lets effects run. */
enum class LicenseCode(val usable: Boolean) {
    VALID(true),
    INVALID(false),
    EXPIRED(false),
    /** The status text could not be read, or the native payload did not load. */
    MALFORMED(false),
}

/** One licence status as the native licence client reports it. */
data class LicenseStatus(
    val code: LicenseCode,
    /** Licence expiry in epoch milliseconds; 0 when unknown. */
    val expiresAtMs: Long,
    val features: Set<String>,
    val licenseId: String,
    val revision: Long,
    /** Why the status is what it is, e.g. "delivery_load_failed". */
    val reason: String,
) {
    val usable: Boolean get() = code.usable

    companion object {
        /**
         * Reads the native status text, a JSON object with code, expiresAt, features, licenseId,
         * revision and reason. Text that is not such an object, or names an unknown code, gives
         * [LicenseCode.MALFORMED].
         */
        @JvmStatic
        fun parse(text: String): LicenseStatus = try {
            val json = JSONObject(text)
            val features = json.optJSONArray("features")
            LicenseStatus(
                LicenseCode.valueOf(json.getString("code")),
                json.optLong("expiresAt"),
                (0 until (features?.length() ?: 0)).mapTo(LinkedHashSet()) { features!!.getString(it) },
                json.optString("licenseId"),
                json.optLong("revision"),
                json.optString("reason"),
            )
        } catch (_: JSONException) {
            LicenseStatus(LicenseCode.MALFORMED, 0, emptySet(), "", 0, "malformed_status")
        } catch (_: IllegalArgumentException) {
            LicenseStatus(LicenseCode.MALFORMED, 0, emptySet(), "", 0, "malformed_status")
        }
    }
}
