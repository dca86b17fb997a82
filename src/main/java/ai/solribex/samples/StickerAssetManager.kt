/*
 * Finds sticker pack definitions in the app's bundled assets and fetches remote pack archives,
 * plus one shared hand bundle, into the app cache. specs and handBundleSpec read the asset JSON
 * once and cache the result. The download paths feed enqueueDownload, which merges concurrent
 * requests per key in inFlight. The library's result is handed to finalizeDownload on ioExecutor,
 * which checks size and SHA-256 and moves the file into place. Every listener is then called back
 * on the main thread. cachedFile, isDownloaded and downloadProgress read the cache directories and
 * inFlight, so callers can ask about state without starting work.
 */
package ai.solribex.samples

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.download.library.DownloadImpl
import com.download.library.DownloadListenerAdapter
import com.download.library.Extra
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Loads sticker packs from assets/stickers/ (manifest.json plus per-folder config.json)
 * and downloads remote pack archives on demand, checking size and SHA-256.
 *
 * manifest.json — "packs" array, each pack:
 *   { "id", "name", "category": "face" | "gesture", "triggers",
 *     "archiveUrl", "archiveFormat": "zip" | "bundle", "archiveBytes", "archiveSha256" }
 * Hand bundle (assets/hand/manifest.json + bundleUrl) is downloaded once and
 * shared by every gesture pack.
 * Folders without a manifest entry are picked up via their config.json.
 */
object StickerAssetManager {

    /**
     * Tag for every Log call in this object.
     */
    private const val TAG = "StickerAssetManager"
    /**
     * Key used in inFlight for the hand bundle download. Pack downloads are keyed by pack id
     * instead, so a pack id equal to this string would share its task.
     */
    private const val HAND_TASK_KEY = "__hand_bundle__"
    /**
     * Every onProgress and onComplete callback from this object is posted through this handler, so
     * callers always receive them on the main thread and never synchronously inside the call.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single worker thread for verifying and moving finished downloads, so two finalizations never
     * run at the same time.
     */
    internal val ioExecutor = Executors.newSingleThreadExecutor()

    /**
     * Guards inFlight and the one-time loading of cachedSpecs and the hand spec. Kotlin's
     * synchronized is reentrant, so code holding it may call specs or handBundleSpec.
     */
    private val lock = Any()
    @Volatile private var cachedSpecs: List<StickerPackSpec>? = null
    @Volatile private var cachedHandSpec: HandBundleSpec? = null
    /**
     * Needed in addition to cachedHandSpec because null is a valid loaded result (no bundleUrl).
     * It is written after cachedHandSpec, so a reader that sees true also sees the spec.
     */
    @Volatile private var cachedHandSpecLoaded = false

    /**
     * Shared state of one running download. Every caller that asks for the same key adds its
     * listeners here, and progress keeps the highest percent reported so far.
     */
    private class PendingTask {
        var progress = 0
        val progressListeners = mutableListOf<(Int) -> Unit>()
        val resultListeners = mutableListOf<(Result<File>) -> Unit>()
    }

    /**
     * Running downloads by task key. An entry is added when a download starts and removed in
     * onResult, so its presence means a download is active.
     */
    private val inFlight = mutableMapOf<String, PendingTask>()

    /**
     * Double-checked caching: the volatile read returns without locking once loaded. Manifest
     * entries come first, in manifest order, followed by asset folders in sorted order that the
     * manifest did not already name.
     */
    fun specs(context: Context): List<StickerPackSpec> {
        cachedSpecs?.let { return it }
        return synchronized(lock) {
            cachedSpecs ?: run {
                val app = context.applicationContext
                val result = mutableListOf<StickerPackSpec>()
                val seenIds = mutableSetOf<String>()

                // A missing or malformed manifest is only logged. The folder scan below still
                // runs, so packs can come from config.json alone.
                try {
                    val manifestText = app.assets.open("stickers/manifest.json")
                        .bufferedReader().use { it.readText() }
                    val json = JSONObject(manifestText)
                    val packs = json.optJSONArray("packs")
                    if (packs != null) {
                        for (i in 0 until packs.length()) {
                            val entry = packs.getJSONObject(i)
                            val id = entry.optString("id")
                            // Blank ids are skipped, and seenIds.add returns false for a repeat,
                            // so the first entry with a given id wins.
                            if (id.isNotBlank() && seenIds.add(id)) {
                                // Blank strings become null, so a pack with an empty archiveUrl
                                // counts as bundled and never downloads.
                                val archiveUrl = entry.optString("archiveUrl").takeIf { it.isNotBlank() }
                                val archiveFormat = entry.optString("archiveFormat").takeIf { it.isNotBlank() }
                                val archiveSha256 = entry.optString("archiveSha256").takeIf { it.isNotBlank() }
                                result += StickerPackSpec(
                                    id = id,
                                    displayName = entry.optString("name", id),
                                    category = entry.optString("category", "face"),
                                    isGesture = isGestureJson(entry),
                                    archiveFormat = archiveFormat,
                                    archiveUrl = archiveUrl,
                                    archiveSha256 = archiveSha256,
                                    archiveBytes = entry.optLong("archiveBytes", 0L),
                                )
                            }
                        }
                    }
                } catch (t: Throwable) {
                    // Entries parsed before the failure stay in result.
                    Log.w(TAG, "Failed to parse stickers/manifest.json", t)
                }

                // Lists every name under stickers, including manifest.json itself. Any name
                // without a readable stickers/<name>/config.json throws inside the try and is
                // silently skipped.
                app.assets.list("stickers")?.sorted()?.forEach { dirName ->
                    if (dirName in seenIds) return@forEach
                    try {
                        val configText = app.assets.open("stickers/$dirName/config.json")
                            .bufferedReader().use { it.readText() }
                        val json = JSONObject(configText)
                        // The id is recorded only after the config parsed, so a failed folder adds
                        // no id.
                        seenIds += dirName
                        result += StickerPackSpec(
                            id = dirName,
                            displayName = json.optString("name", dirName),
                            category = json.optString("category", "face"),
                            isGesture = isGestureJson(json),
                            archiveFormat = null,
                            archiveUrl = null,
                            archiveSha256 = null,
                            archiveBytes = 0L,
                        )
                    } catch (_: Throwable) {
                    }
                }

                // The cache is written even when result is empty, so an asset problem is not
                // retried until the process restarts.
                cachedSpecs = result
                result
            }
        }
    }

    /**
     * Treats a pack as gesture-driven when its category is "gesture" or any trigger starts with
     * "gesture_". For example, category "face" with triggers ["mouth_open", "gesture_ok"] returns
     * true.
     */
    private fun isGestureJson(json: JSONObject): Boolean {
        if (json.optString("category") == "gesture") return true
        val triggers = json.optJSONArray("triggers") ?: return false
        for (i in 0 until triggers.length()) {
            val trigger = triggers.optString(i)
            if (trigger.startsWith("gesture_")) return true
        }
        return false
    }

    /**
     * Linear search over the cached list; returns null for an id no source defined.
     */
    fun spec(context: Context, packId: String): StickerPackSpec? =
        specs(context).find { it.id == packId }

    /** Shared hand bundle needed by gesture sticker packs; null when the manifest has no bundleUrl. */
    fun handBundleSpec(context: Context): HandBundleSpec? {
        // Same double-checked pattern as specs, using the loaded flag so a cached null is also
        // returned without locking.
        if (cachedHandSpecLoaded) return cachedHandSpec
        return synchronized(lock) {
            if (cachedHandSpecLoaded) return@synchronized cachedHandSpec
            val app = context.applicationContext
            // A missing or unreadable hand/manifest.json, or a blank bundleUrl, caches null.
            // Gesture packs then need no hand bundle.
            cachedHandSpec = try {
                val text = app.assets.open("hand/manifest.json")
                    .bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                val url = json.optString("bundleUrl")
                if (url.isBlank()) {
                    null
                } else {
                    // id and version fall back to fixed defaults. A missing bundleSha256 becomes
                    // an empty string, which finalizeDownload treats as "no hash check".
                    HandBundleSpec(
                        id = json.optString("id", "solribex_hand"),
                        version = json.optString("version", "1.0.0"),
                        bundleUrl = url,
                        bundleSha256 = json.optString("bundleSha256"),
                        bundleBytes = json.optLong("bundleBytes", 0L),
                    )
                }
            } catch (_: Throwable) {
                null
            }
            cachedHandSpecLoaded = true
            cachedHandSpec
        }
    }

    /**
     * mkdirs runs on every call, so the directory exists before any file is built from it.
     */
    private fun cacheDir(context: Context): File =
        File(context.applicationContext.cacheDir, "stickers-dl-v1").apply { mkdirs() }

    private fun handCacheDir(context: Context): File =
        File(context.applicationContext.cacheDir, "hand-dl-v1").apply { mkdirs() }

    /**
     * Builds the file name from the pack id and the first 12 hex characters of the expected hash.
     * For id "hearts" with hash "0a1b2c3d4e5f6789…" and format "zip", it is
     * hearts_0a1b2c3d4e5f.zip. A new hash therefore gives a new file, and any format other than
     * "bundle" is saved with .zip.
     */
    private fun targetFile(context: Context, spec: StickerPackSpec): File {
        val ext = if (spec.archiveFormat == "bundle") "bundle" else "zip"
        val suffix = spec.archiveSha256?.take(12) ?: "v1"
        return File(cacheDir(context), "${spec.id}_$suffix.$ext")
    }

    private fun handTargetFile(context: Context, spec: HandBundleSpec): File {
        // take(12) of an empty hash is empty, so ifBlank supplies "v1" here. For a pack, the null
        // hash is handled by ?: instead.
        val suffix = spec.bundleSha256.take(12).ifBlank { "v1" }
        return File(handCacheDir(context), "${spec.id}_$suffix.bundle")
    }

    /**
     * Returns a file only for remote packs already on disk. The size is checked when archiveBytes
     * is set; the hash is not rechecked, because finalizeDownload only moves a file here after
     * verifying it.
     */
    fun cachedFile(context: Context, packId: String): File? {
        val s = spec(context, packId) ?: return null
        if (s.archiveUrl == null) return null
        val file = targetFile(context, s)
        if (!file.isFile || file.length() <= 0L) return null
        if (s.archiveBytes > 0L && file.length() != s.archiveBytes) {
            return null
        }
        return file
    }

    /**
     * Same size-only validation as cachedFile, applied to the hand bundle.
     */
    fun cachedHandBundle(context: Context): File? {
        val spec = handBundleSpec(context) ?: return null
        val file = handTargetFile(context, spec)
        if (!file.isFile || file.length() <= 0L) return null
        if (spec.bundleBytes > 0L && file.length() != spec.bundleBytes) {
            return null
        }
        return file
    }

    /**
     * True when no hand bundle is configured, so gesture packs are not blocked by an absent
     * bundle.
     */
    fun isHandBundleReady(context: Context): Boolean {
        if (handBundleSpec(context) == null) return true
        return cachedHandBundle(context) != null
    }

    /** Pack + hand bundle (gesture packs need both). */
    fun isDownloaded(context: Context, packId: String): Boolean {
        // An unknown pack id counts as downloaded, because nothing can be fetched for it.
        val s = spec(context, packId) ?: return true
        val packReady = s.archiveUrl == null || cachedFile(context, packId) != null
        if (!s.isGesture) return packReady
        return packReady && isHandBundleReady(context)
    }

    /**
     * Null unless a hand bundle download is running.
     */
    fun handBundleProgress(): Int? =
        synchronized(lock) { inFlight[HAND_TASK_KEY]?.progress }

    /**
     * The spec is looked up before taking the lock. It is null for unknown ids, and then only the
     * pack entry in inFlight counts.
     */
    fun downloadProgress(context: Context, packId: String): Int? {
        val s = spec(context, packId)
        return synchronized(lock) {
            val packProgress = inFlight[packId]?.progress
            val handProgress = if (s?.isGesture == true) inFlight[HAND_TASK_KEY]?.progress else null
            when {
                // When both downloads are running, progress is a size-weighted average. For
                // example, hand 3000 bytes at 50% and pack 1000 bytes at 20% gives (150000 +
                // 20000) / 4000 = 42 after integer division. It is capped at 99 while work
                // remains.
                packProgress != null && handProgress != null -> {
                    // A missing or zero size counts as 1, which keeps the divisor positive and
                    // lets an unknown-size part barely affect the average.
                    val handBytes = handBundleSpec(context)?.bundleBytes?.coerceAtLeast(1L) ?: 1L
                    val packBytes = s?.archiveBytes?.coerceAtLeast(1L) ?: 1L
                    val total = handBytes + packBytes
                    ((handProgress * handBytes + packProgress * packBytes) / total)
                        .toInt().coerceIn(0, 99)
                }
                packProgress != null -> packProgress
                else -> handProgress
            }
        }
    }

    /** Downloads the shared hand bundle; concurrent calls share one download. */
    fun downloadHandBundle(
        context: Context,
        onProgress: (Int) -> Unit,
        onComplete: (Result<File>) -> Unit,
    ) {
        // Only the application context is passed on, so no Activity is held by queued work.
        val app = context.applicationContext
        val spec = handBundleSpec(app)
        if (spec == null) {
            // Even the immediate failure is posted, so onComplete never runs before this method
            // returns.
            mainHandler.post { onComplete(Result.failure(IllegalStateException("Hand bundle manifest missing"))) }
            return
        }
        // A valid cached bundle completes at once without touching inFlight or the network.
        cachedHandBundle(app)?.let {
            mainHandler.post { onComplete(Result.success(it)) }
            return
        }
        enqueueDownload(
            app = app,
            taskKey = HAND_TASK_KEY,
            expectedBytes = spec.bundleBytes,
            expectedSha256 = spec.bundleSha256,
            finalFile = handTargetFile(app, spec),
            downloadUrl = spec.bundleUrl,
            prefix = "${spec.id}_",
            label = "hand bundle",
            onProgress = onProgress,
            onComplete = onComplete,
        )
    }

    /**
     * Works out which of the pack archive and the hand bundle are still missing, and starts only
     * those. The result is the pack file whenever one exists. onProgress and onComplete are always
     * delivered on the main thread.
     */
    fun download(
        context: Context,
        packId: String,
        onProgress: (Int) -> Unit,
        onComplete: (Result<File>) -> Unit,
    ) {
        val app = context.applicationContext
        val s = spec(app, packId) ?: run {
            mainHandler.post { onComplete(Result.failure(IllegalStateException("Unknown sticker $packId"))) }
            return
        }

        // Only gesture packs depend on the hand bundle; for other packs needHand is always false.
        val needHand = s.isGesture && !isHandBundleReady(app)
        val needPack = s.archiveUrl != null && cachedFile(app, packId) == null

        when {
            // Nothing to fetch, so this reports success with whatever file is already cached,
            // trying the pack archive before the hand bundle.
            !needHand && !needPack -> {
                val file = cachedFile(app, packId)
                    ?: cachedHandBundle(app)
                    ?: File("")
                mainHandler.post { onComplete(Result.success(file)) }
                return
            }
            // Only the pack is missing, so progress and completion come straight from the pack
            // download.
            !needHand -> {
                downloadPackOnly(app, s, onProgress, onComplete)
                return
            }
            // Only the hand bundle is missing. After it succeeds, the result is replaced by the
            // cached pack file when there is one, so callers usually get the pack. Otherwise the
            // hand result is passed through unchanged.
            !needPack -> {
                downloadHandBundle(app, onProgress) { handResult ->
                    val packFile =
                        if (handResult.isSuccess) cachedFile(app, packId) else null
                    val finalResult = when {
                        packFile != null -> Result.success(packFile)
                        handResult.isSuccess -> handResult
                        else -> handResult
                    }
                    onComplete(finalResult)
                }
                return
            }
        }

        // Both downloads run in parallel; progress is weighted by their expected sizes.
        val handSpec = handBundleSpec(app)
        // Sizes below 1 count as 1, so totalWeight is at least 2 and never zero.
        val handWeight = handSpec?.bundleBytes?.coerceAtLeast(1L) ?: 1L
        val packWeight = s.archiveBytes.coerceAtLeast(1L)
        val totalWeight = handWeight + packWeight
        // These locals are shared by both callbacks below. They are safe without a lock because
        // every callback is posted to the main looper, one at a time.
        var handProgress = 0
        var packProgress = 0
        var handResult: Result<File>? = null
        var packResult: Result<File>? = null
        // Set once onComplete has fired, so later progress or results from the other download are
        // ignored and onComplete runs exactly once.
        var finished = false

        // Same weighted average as downloadProgress, capped at 99 so the caller sees 100% only
        // through completion.
        fun reportCombined() {
            if (finished) return
            onProgress(((handProgress * handWeight + packProgress * packWeight) / totalWeight).toInt().coerceIn(0, 99))
        }

        // The first failure from either download completes the whole request at once. On success,
        // it waits until both results are in and returns the pack result.
        fun completeIfReady() {
            if (finished) return
            handResult?.takeIf { it.isFailure }?.let {
                finished = true
                onComplete(Result.failure(it.exceptionOrNull() ?: IllegalStateException("Hand bundle download failed")))
                return
            }
            packResult?.takeIf { it.isFailure }?.let {
                finished = true
                onComplete(Result.failure(it.exceptionOrNull() ?: IllegalStateException("Sticker download failed")))
                return
            }
            val hr = handResult
            val pr = packResult
            if (hr != null && pr != null) {
                finished = true
                onComplete(pr)
            }
        }

        // A finished hand bundle is counted as 100% so its weight counts in full while the pack is
        // still downloading.
        downloadHandBundle(app, { handProgress = it; reportCombined() }) { result ->
            if (result.isSuccess) handProgress = 100
            handResult = result
            reportCombined()
            completeIfReady()
        }
        // Started right after the hand bundle, so both run at the same time, each under its own
        // inFlight key.
        downloadPackOnly(app, s, { packProgress = it; reportCombined() }) { result ->
            if (result.isSuccess) packProgress = 100
            packResult = result
            reportCombined()
            completeIfReady()
        }
    }

    /**
     * Fetches one pack archive on its own. It fails for bundled packs and returns a cached copy
     * when one is valid; both outcomes are posted to the main thread.
     */
    private fun downloadPackOnly(
        app: Context,
        spec: StickerPackSpec,
        onProgress: (Int) -> Unit,
        onComplete: (Result<File>) -> Unit,
    ) {
        val downloadUrl = spec.archiveUrl
        if (downloadUrl.isNullOrBlank()) {
            mainHandler.post {
                onComplete(Result.failure(IllegalStateException("Sticker ${spec.id} has no remote URL")))
            }
            return
        }

        // Checked again here because this method is also reached directly from download, and the
        // cache may have filled since.
        cachedFile(app, spec.id)?.let {
            mainHandler.post { onComplete(Result.success(it)) }
            return
        }

        enqueueDownload(
            app = app,
            taskKey = spec.id,
            expectedBytes = spec.archiveBytes,
            expectedSha256 = spec.archiveSha256,
            finalFile = targetFile(app, spec),
            downloadUrl = downloadUrl,
            prefix = "${spec.id}_",
            label = "${spec.id} (${spec.archiveFormat})",
            onProgress = onProgress,
            onComplete = onComplete,
        )
    }

    /**
     * Starts one download per taskKey. Later callers with the same key only add their listeners to
     * the existing PendingTask.
     */
    private fun enqueueDownload(
        app: Context,
        taskKey: String,
        expectedBytes: Long,
        expectedSha256: String?,
        finalFile: File,
        downloadUrl: String,
        prefix: String,
        label: String,
        onProgress: (Int) -> Unit,
        onComplete: (Result<File>) -> Unit,
    ) {
        // Decided inside the lock but acted on outside it, so the network call and the handler
        // post never run while holding the lock.
        val shouldStart: Boolean
        val initialProgress: Int
        synchronized(lock) {
            val existing = inFlight[taskKey]
            if (existing != null) {
                existing.progressListeners.add(onProgress)
                existing.resultListeners.add(onComplete)
                initialProgress = existing.progress
                shouldStart = false
            } else {
                inFlight[taskKey] = PendingTask().also {
                    it.progressListeners.add(onProgress)
                    it.resultListeners.add(onComplete)
                }
                initialProgress = 0
                shouldStart = true
            }
        }
        // Every caller gets an initial progress value: 0 for a new download, or the current
        // percent when joining one already running.
        mainHandler.post { onProgress(initialProgress) }
        if (!shouldStart) return

        // Any leftover .part file is deleted first, because resuming is turned off and each
        // download starts from byte zero.
        val partFile = File(finalFile.parentFile, "${finalFile.name}.part").also {
            if (it.exists()) it.delete()
        }

        DownloadImpl.getInstance(app)
            .url(downloadUrl)
            .target(partFile)
            .setUniquePath(false)
            .setForceDownload(true)
            .setEnableIndicator(false)
            .closeAutoOpen()
            .setOpenBreakPointDownload(false)
            .setQuickProgress(true)
            .setRetry(2)
            .enqueue(object : DownloadListenerAdapter() {

                // Percent uses the server's length when it is known, and expectedBytes otherwise.
                // For example, 512 of an expected 2048 is 25. It is capped at 99, and when neither
                // size is known no progress is reported.
                override fun onProgress(url: String?, downloaded: Long, length: Long, usedTime: Long) {
                    val total = if (length > 0L) length else expectedBytes
                    if (total <= 0L) return
                    val percent = ((downloaded * 100L) / total).toInt().coerceIn(0, 99)
                    val listeners: List<(Int) -> Unit>
                    synchronized(lock) {
                        val pending = inFlight[taskKey] ?: return
                        // Progress only ever rises. Equal or lower values, such as those after a
                        // retry restarts, are dropped without notifying anyone.
                        if (percent <= pending.progress) return
                        pending.progress = percent
                        listeners = pending.progressListeners.toList()
                    }
                    mainHandler.post { listeners.forEach { it(percent) } }
                }

                // Verification and moving run on ioExecutor, so hashing a large file never blocks
                // the library's callback thread.
                override fun onResult(
                    throwable: Throwable?,
                    path: Uri?,
                    url: String?,
                    extra: Extra?,
                ): Boolean {
                    ioExecutor.execute {
                        val result = finalizeDownload(
                            label = label,
                            prefix = prefix,
                            expectedBytes = expectedBytes,
                            expectedSha256 = expectedSha256,
                            partFile = partFile,
                            uri = path,
                            finalFile = finalFile,
                            throwable = throwable,
                        )
                        val listeners: List<(Result<File>) -> Unit>
                        synchronized(lock) {
                            // Removing the task under the lock means a caller arriving after this
                            // point starts a new download rather than joining one that has
                            // finished.
                            val pending = inFlight.remove(taskKey)
                            listeners = pending?.resultListeners?.toList() ?: emptyList()
                        }
                        // All listeners, including those that joined late, receive the same result
                        // on the main thread.
                        mainHandler.post { listeners.forEach { it(result) } }
                    }
                    return true
                }
            })
    }

    /**
     * Turns the library's outcome into a verified file at finalFile, or a failure. Any file that
     * fails a check is deleted, so a bad download is never left where cachedFile would accept it.
     */
    private fun finalizeDownload(
        label: String,
        prefix: String,
        expectedBytes: Long,
        expectedSha256: String?,
        partFile: File,
        uri: Uri?,
        finalFile: File,
        throwable: Throwable?,
    ): Result<File> {
        if (throwable != null) {
            partFile.delete()
            Log.w(TAG, "Download failed for $label", throwable)
            return Result.failure(throwable)
        }
        // Prefers the .part target. If that is empty or missing, it falls back to the path in the
        // Uri the library reported.
        val downloaded = when {
            partFile.isFile && partFile.length() > 0L -> partFile
            uri?.path != null -> File(uri.path!!).takeIf { it.isFile && it.length() > 0L }
            else -> null
        }
        if (downloaded == null) {
            partFile.delete()
            return Result.failure(IllegalStateException("Downloaded file missing for $label"))
        }

        // An expectedBytes of zero or less turns off the size check, matching how cachedFile
        // treats it.
        if (expectedBytes > 0L && downloaded.length() != expectedBytes) {
            downloaded.delete()
            return Result.failure(
                IllegalStateException("Size mismatch for $label: ${downloaded.length()} != $expectedBytes"),
            )
        }
        // A null or blank expected hash skips verification. The computed hash is lowercase hex, so
        // the comparison ignores case.
        if (!expectedSha256.isNullOrBlank()) {
            val actual = sha256(downloaded)
            if (!actual.equals(expectedSha256, ignoreCase = true)) {
                downloaded.delete()
                return Result.failure(
                    IllegalStateException("SHA-256 mismatch for $label: $actual"),
                )
            }
        }

        // Removes older versions in the same cache directory that share the id prefix, such as
        // files with an earlier hash suffix or their .part files. It keeps the new download and
        // the destination. Files whose rest after the prefix holds another underscore belong to a
        // longer id, such as "a_b" for id "a", and are kept.
        finalFile.parentFile?.listFiles()?.forEach { stale ->
            if (stale.name.startsWith(prefix) && '_' !in stale.name.removePrefix(prefix) &&
                stale != downloaded && stale != finalFile) {
                stale.delete()
            }
        }
        if (downloaded != finalFile) {
            if (finalFile.exists()) finalFile.delete()
            // renameTo can fail, for example across filesystems. In that case the file is copied
            // and the source deleted, so exactly one copy remains at finalFile.
            if (!downloaded.renameTo(finalFile)) {
                downloaded.copyTo(finalFile, overwrite = true)
                downloaded.delete()
            }
        }
        Log.i(TAG, "Downloaded & verified $label: ${finalFile.absolutePath}")
        return Result.success(finalFile)
    }

    /**
     * Streams the file through SHA-256 in 16 KiB chunks, so large archives are never loaded into
     * memory whole.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each digest byte becomes two lowercase hex characters, giving a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
