/*
 * Runs a natively implemented license gate on Android and performs its HTTPS traffic. init loads
 * secure delivery, passes the trimmed license to native code, and schedules two jobs. One runs
 * every 30 seconds on a background thread: it fetches the license, then renews the lease. The
 * other polls status once a second on a second thread. Native methods build each request plan as
 * JSON and consume each response, so Kotlin only does the I/O. A generation counter, bumped by
 * each init, lets older loops and async refreshes drop their work, and unusable statuses reach a
 * listener on the main thread once per distinct error.
 */
package ai.solribex.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/** Secure runtime license gate and asynchronous Android lease transport. */
object SolriBex {
  private val network: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor { task ->
      Thread(task, "solribex-lease").apply { isDaemon = true }
    }
  private val errors: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor { task ->
      Thread(task, "solribex-license-status").apply { isDaemon = true }
    }
  private val main by lazy { Handler(Looper.getMainLooper()) }
  /**
   * Raised by each init under the object lock; tasks capture it when they are queued and stop once
   * it has changed.
   */
  @Volatile private var generation = 0L
  private var renewal: ScheduledFuture<*>? = null
  private var monitoring: ScheduledFuture<*>? = null
  private var errorListener: LicenseErrorListener? = null
  /**
   * Bumped with every listener change, so posts queued for an earlier listener are skipped.
   */
  private var listenerEpoch = 0L
  private var lastError: String? = null

  @JvmStatic
  fun setLicenseErrorListener(listener: LicenseErrorListener?) {
    // Clearing lastError lets the new listener hear the current error, which licenseStatus then
    // reports at once.
    synchronized(this) { errorListener = listener; lastError = null; listenerEpoch++ }
    if (listener != null) licenseStatus()
  }

  private fun observed(status: LicenseStatus): LicenseStatus {
    synchronized(this) {
      // A usable status clears the key, so an error that comes back after recovery is reported
      // again.
      if (status.usable) { lastError = null; return status }
      // Two statuses with the same code, licenseId and revision give the same key, so a one-second
      // poll reports a lasting error only once.
      val key = "${status.code}:${status.licenseId}:${status.revision}"
      val listener = errorListener
      if (listener == null || lastError == key) return status
      lastError = key
      val epoch = listenerEpoch
      main.post {
        // Skip delivery if the listener was replaced or the error changed meanwhile.
        synchronized(this) { if (epoch != listenerEpoch || lastError != key) return@post }
        try {
          listener.onLicenseError(status)
        } catch (_: Exception) {
        }
      }
    }
    return status
  }

  private fun loadFailed() =
      LicenseStatus(LicenseCode.MALFORMED, 0, emptySet(), "", 0, "delivery_load_failed")

  @Synchronized
  @JvmStatic
  fun init(context: Context, license: String): LicenseStatus {
    check(NativeSolriBexEngine.isSupported) { "SolriBex native library is unavailable" }
    // Cancelling without interrupting lets a running pass finish, but that pass stops at its next
    // generation check.
    renewal?.cancel(false)
    generation += 1
    val current = generation
    // On failure no new loop is scheduled, and the previous one has already been cancelled.
    if (!SecureDelivery.load(context)) return observed(loadFailed())
    val result = LicenseStatus.parse(nativeInit(context.applicationContext ?: context, license.trim()))
    // The first pass runs at once, and later passes start 30 seconds after the previous one ends.
    renewal = network.scheduleWithFixedDelay({
      fetchLicense(current, false)
      renew(current, false)
    }, 0, 30, TimeUnit.SECONDS)
    // The status poll is started by the first init only and is kept across later calls.
    if (monitoring == null) {
      monitoring = errors.scheduleWithFixedDelay({
        licenseStatus()
      }, 1, 1, TimeUnit.SECONDS)
    }
    return observed(result)
  }

  @JvmStatic
  fun licenseStatus(): LicenseStatus {
    check(NativeSolriBexEngine.isSupported) { "SolriBex native library is unavailable" }
    return observed(if (SecureDelivery.ready()) LicenseStatus.parse(nativeStatus()) else loadFailed())
  }

  @JvmStatic
  fun refreshLicenseAsync() {
    val current = generation
    network.execute { fetchLicense(current, true) }
  }

  private fun fetchLicense(current: Long, force: Boolean) {
    // Building the plan under the lock keeps it from interleaving with init or with another
    // response.
    val plan0 = synchronized(this) {
      if (current != generation || !SecureDelivery.ready()) return
      JSONObject(nativeLicenseRequest(force))
    }
    var plan: JSONObject? = plan0
    // There are at most two round trips, because the plan returned from nativeLicenseResponse may
    // ask for one follow-up request; a plan without a url ends the loop.
    repeat(2) {
      val active = plan ?: return
      if (current != generation || !active.has("url")) return
      var code = 0
      val body = try {
        val url = URL(active.getString("url"))
        require(url.protocol == "https")
        val connection = (url.openConnection() as HttpsURLConnection).apply {
          instanceFollowRedirects = false
          connectTimeout = 8000
          readTimeout = 8000
          useCaches = false
          // A stored etag is sent as If-None-Match, and any status other than 200 passes an empty
          // body with its code.
          active.optString("etag").takeIf { it.isNotEmpty() }?.let {
            setRequestProperty("If-None-Match", it)
          }
        }
        try {
          code = connection.responseCode
          if (code == 200) {
            val output = ByteArrayOutputStream()
            connection.inputStream.use { reader ->
              val chunk = ByteArray(2048)
              while (true) {
                val count = reader.read(chunk)
                if (count < 0) break
                // A body larger than 40000 bytes throws, and the catch below handles it as a
                // failed request.
                require(output.size() + count <= 40000)
                output.write(chunk, 0, count)
              }
            }
            output.toString("UTF-8")
          } else ""
        } finally {
          connection.disconnect()
        }
      } catch (_: Exception) {
        // Any failure, including a non-https url, is still reported to native code as code 0 with
        // an empty body.
        code = 0
        ""
      }
      plan = synchronized(this) {
        if (current != generation) return
        JSONObject(nativeLicenseResponse(active.getString("id"), code, body))
      }
    }
  }

  @JvmStatic
  fun refreshLeaseAsync() {
    val current = generation
    network.execute { renew(current, true) }
  }

  private fun renew(current: Long, force: Boolean) {
    if (current != generation || !SecureDelivery.ready()) return
    try {
      val plan = JSONObject(nativeLeaseRequest(force))
      if (!plan.has("url")) return
      val url = URL(plan.getString("url"))
      require(url.protocol == "https")
      val connection = (url.openConnection() as HttpsURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 8000
        readTimeout = 8000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
      }
      try {
        // The body is encoded as UTF-8 by Kotlin's default toByteArray.
        connection.outputStream.use { it.write(plan.getString("body").toByteArray()) }
        if (connection.responseCode == 200) {
          val output = ByteArrayOutputStream()
          connection.inputStream.use { input ->
            val chunk = ByteArray(2048)
            while (true) {
              val count = input.read(chunk)
              if (count < 0) break
              require(output.size() + count <= 40000)
              output.write(chunk, 0, count)
            }
          }
          // A response without a token throws, and the general catch reports that as unreachable.
          val token = JSONObject(output.toString("UTF-8")).getString("token")
          if (current == generation) nativeAcceptLease(token)
        } else {
          if (current == generation) nativeNetworkError("http")
        }
      } finally {
        connection.disconnect()
      }
    } catch (_: SocketTimeoutException) {
      if (current == generation) nativeNetworkError("timeout")
    } catch (_: Exception) {
      if (current == generation) nativeNetworkError("unreachable")
    }
  }

  /**
   * Each String result is JSON that the callers above parse.
   */
  private external fun nativeInit(context: Context, license: String): String
  private external fun nativeStatus(): String
  private external fun nativeLicenseRequest(force: Boolean): String
  private external fun nativeLicenseResponse(id: String, http: Int, body: String): String
  private external fun nativeLeaseRequest(force: Boolean): String
  private external fun nativeAcceptLease(token: String): String
  private external fun nativeNetworkError(category: String)
}
