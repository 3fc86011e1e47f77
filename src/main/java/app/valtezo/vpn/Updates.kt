/*
 * Checks a fixed update endpoint for a newer build of this app, downloads the published APK,
 * verifies it, and hands it to the Android package installer. Network work runs one job at a time
 * on a single-thread executor, guarded by the busy flag. A main-thread handler drives a periodic
 * check while in the foreground, which onResume starts and onPause stops. Progress and outcome are
 * published by replacing the volatile snapshot, whose stage moves among CHECKING, CURRENT,
 * AVAILABLE, DOWNLOADING, READY, INSTALLING, UNSUPPORTED and ERROR. A downloaded file becomes the
 * installer only after its size, SHA-256, package identity, version, signer and minSdk all match
 * the manifest and the installed app.
 */
package app.valtezo.vpn

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from get, which passes the application
 * context; the single instance therefore never holds an Activity.
 */
class Updates private constructor(private val context: Context) {
    /**
     * One thread runs check, download and the resetLocal task in order, so a queued reset runs
     * only after the running job has written its final snapshot.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while a check or download job is queued or running. It is claimed by compareAndSet
     * before submitting and cleared in the job's finally, so a second request is dropped rather
     * than queued; install also refuses while it is set.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Set by cancelDownload and resetLocal and cleared only when download starts; the download
     * loop, withMirror and the download catch all read it.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Holds the latest connection opened by request, so cancelDownload and resetLocal can
     * disconnect it from the main thread and unblock a read on the worker; each job nulls it in
     * finally.
     */
    @Volatile private var connection: HttpsURLConnection? = null
    /**
     * Elapsed-realtime of the last finished check, whether it succeeded or failed; Long.MIN_VALUE
     * means never, so the first non-forced check is not throttled.
     */
    @Volatile private var lastCheck = Long.MIN_VALUE
    @Volatile
    var snapshot = UpdateSnapshot()
        private set
    /**
     * Main-thread flags: foreground gates the periodic runnable, while permissionRequested and
     * installerOpened tell onResume what the user was sent away to do.
     */
    private var foreground = false
    private var permissionRequested = false
    private var installerOpened = false
    private val accountAvailable: Boolean
        get() {
            // Updates are allowed only while account isolation is not resetting and the account
            // gate permits. Every public entry point except onPause, cancelDownload and resetLocal
            // tests this first.
            val app = context.applicationContext as ValtezoApp
            return !app.accountIsolation!!.resetting && app.accountGate.permits()
        }

    /**
     * Runs on the main looper every CHECK_INTERVAL_MS while in the foreground. Its check is
     * non-forced, so it still yields to the lastCheck throttle and to a running job, and it stops
     * itself once foreground is false even if a post survived.
     */
    private val periodic = object : Runnable {
        override fun run() {
            if (!foreground) return
            check(force = false)
            handler.postDelayed(this, UpdatePolicy.CHECK_INTERVAL_MS)
        }
    }

    fun onResume(activity: Activity) {
        if (!accountAvailable) return
        foreground = true
        // Removing first keeps exactly one periodic chain even when onResume repeats without an
        // onPause.
        handler.removeCallbacks(periodic)
        handler.postDelayed(periodic, UpdatePolicy.CHECK_INTERVAL_MS)
        // After the unknown-sources settings screen, install is retried if permission was granted.
        // After the installer, the stage goes back to READY because check and download refuse to
        // run while it stays INSTALLING. Any other resume runs a throttled check.
        when {
            permissionRequested -> {
                permissionRequested = false
                if (context.packageManager.canRequestPackageInstalls()) install(activity)
                else snapshot = snapshot.copy(UpdateStage.READY, message = "Android не разрешил установку. Можно повторить позже.")
            }
            installerOpened -> {
                installerOpened = false
                snapshot = snapshot.copy(UpdateStage.READY, message = "Если обновление не установлено, можно повторить установку.")
            }
            else -> check(force = false)
        }
    }

    fun onPause() { foreground = false; handler.removeCallbacks(periodic) }

    /**
     * force = true skips only the interval throttle. An account block, an active download or
     * installer, or a busy job still stops it.
     */
    fun check(force: Boolean = true) {
        if (!accountAvailable ||
            snapshot.stage == UpdateStage.DOWNLOADING ||
            snapshot.stage == UpdateStage.INSTALLING
        ) return
        val now = SystemClock.elapsedRealtime()
        // The sentinel must be tested before subtracting: now - Long.MIN_VALUE overflows to a
        // negative number, which is below CHECK_INTERVAL_MS, so a check would be skipped until
        // restart.
        if (!force && lastCheck != Long.MIN_VALUE && now - lastCheck < UpdatePolicy.CHECK_INTERVAL_MS) return
        if (!busy.compareAndSet(false, true)) return
        // Captured before showing CHECKING so the worker can keep a READY installer, either
        // untouched or with a softer message on failure.
        val previous = snapshot
        snapshot = previous.copy(UpdateStage.CHECKING, progress = null, message = "Проверяем обновления…")
        worker.execute {
            try {
                val release = readManifest()
                lastCheck = SystemClock.elapsedRealtime()
                // The cases are tried in order. Example: a newer release with minSdk 26 on API 34,
                // with no previous READY and no cached file, gives AVAILABLE. The same release
                // while READY, with the file still present, returns previous without rehashing.
                snapshot = when {
                    !UpdatePolicy.isNewer(release, installedVersion()) ->
                        UpdateSnapshot(UpdateStage.CURRENT, message = "У вас свежая версия")
                    release.minSdk > Build.VERSION.SDK_INT ->
                        UpdateSnapshot(UpdateStage.UNSUPPORTED, release = release, message = "Для этой версии нужен более новый Android")
                    previous.stage == UpdateStage.READY &&
                        previous.release == release &&
                        UpdateApkProvider.file(context).isFile ->
                        previous
                    cachedInstallerValid(release) ->
                        UpdateSnapshot(UpdateStage.READY, release, 100, "Обновление проверено и готово к установке")
                    else ->
                        UpdateSnapshot(UpdateStage.AVAILABLE, release, message = "Доступна версия ${release.version}")
                }
            } catch (error: Exception) {
                // A failed check never discards a ready installer. Otherwise ERROR keeps the
                // previous release, so download can still be retried from ERROR.
                snapshot = if (previous.stage == UpdateStage.READY) {
                    previous.copy(message = "Установщик готов. Проверить новые версии пока не удалось.")
                } else {
                    UpdateSnapshot(UpdateStage.ERROR, previous.release, message = error.publicError())
                }
                // Failures also stamp lastCheck, so a failing server is retried at the normal
                // interval instead of on every resume.
                lastCheck = SystemClock.elapsedRealtime()
            } finally {
                // Every job ends by dropping the connection reference and freeing busy, whether it
                // succeeded, failed or was cancelled.
                connection = null
                busy.set(false)
            }
        }
    }

    /**
     * Allowed from AVAILABLE, ERROR or READY, where a fresh copy replaces the installer, and only
     * when no job holds busy. The release is rechecked on the worker because the snapshot may be
     * stale by the time the job runs.
     */
    fun download() {
        if (!accountAvailable) return
        val release = snapshot.release ?: return
        if (snapshot.stage !in setOf(UpdateStage.AVAILABLE, UpdateStage.ERROR, UpdateStage.READY) ||
            !busy.compareAndSet(false, true)
        ) return
        // Cleared here and nowhere else, so a cancel left over from an earlier download or reset
        // cannot abort this one.
        cancelled.set(false)
        snapshot = UpdateSnapshot(UpdateStage.DOWNLOADING, release, 0, "Скачиваем обновление…")
        worker.execute {
            val directory = UpdateApkProvider.directory(context)
            // Bytes go to a part file first, so the installer file appears only through the
            // rename, after every check has passed.
            val partial = File(directory, "download.part")
            try {
                UpdatePolicy.validate(release)
                require(UpdatePolicy.isNewer(release, installedVersion()) && release.minSdk <= Build.VERSION.SDK_INT) {
                    "Обновление не подходит этому устройству"
                }
                if (!directory.isDirectory && !directory.mkdirs()) {
                    throw IllegalStateException("Не удалось подготовить место для обновления")
                }
                // The attempt budget handed to the action becomes a hard deadline for the whole
                // body read, on top of the socket read timeout set in request.
                withMirror(release.url, 900_000L, 300_000L) { http, deadline ->
                    if (cancelled.get()) throw DownloadCancelled()
                    // contentLengthLong is -1 when the server sends no length; in that case only
                    // the running count below limits the size.
                    val announced = http.contentLengthLong
                    require(announced < 0 || announced == release.size) {
                        "Размер обновления изменился. Повторите проверку."
                    }
                    val digest = MessageDigest.getInstance("SHA-256")
                    var size = 0L
                    val hardDeadline = SystemClock.elapsedRealtime() + deadline
                    val stream = try {
                        FileOutputStream(partial)
                    } catch (error: IOException) {
                        throw IllegalStateException("Не удалось сохранить обновление. Проверьте свободное место.", error)
                    }
                    stream.use { output ->
                        http.inputStream.use { input ->
                            val buffer = ByteArray(32768)
                            while (true) {
                                if (cancelled.get()) throw DownloadCancelled()
                                if (SystemClock.elapsedRealtime() > hardDeadline) throw IOException("Download deadline")
                                val read = input.read(buffer)
                                if (read < 0) break
                                size += read
                                // Hard ceiling of 256 MiB regardless of the announced size.
                                require(size <= release.size && size <= UpdatePolicy.MAX_APK_BYTES) {
                                    "Размер обновления изменился. Повторите проверку."
                                }
                                digest.update(buffer, 0, read)
                                try {
                                    output.write(buffer, 0, read)
                                } catch (error: IOException) {
                                    throw IllegalStateException(
                                        "Не удалось сохранить обновление. Проверьте свободное место.",
                                        error,
                                    )
                                }
                                // Example: with release.size 40_000_000 and size 10_000_000 the
                                // result is 25. The snapshot is replaced only when the whole
                                // percent changes, not on every 32 KiB buffer.
                                val percent = (size * 100 / release.size).toInt()
                                if (snapshot.progress != percent) snapshot = snapshot.copy(progress = percent)
                            }
                        }
                    }
                    // This catches a short body, which the loop cannot. It compares against
                    // lowercase hex from hex, so the manifest hash must be lowercase to match.
                    if (size != release.size || hex(digest.digest()) != release.sha256) {
                        throw IllegalArgumentException("Проверка файла обновления не пройдена. Повторите проверку.")
                    }
                    if (cancelled.get()) throw DownloadCancelled()
                    // Package, version, signer and minSdk are checked on the part file before it
                    // can replace the installer.
                    verifyApk(partial, release)
                    val target = UpdateApkProvider.file(context)
                    // Any previous installer is removed first. If either step fails, the catch
                    // deletes the part file and reports ERROR.
                    if (target.exists() && !target.delete()) throw IllegalStateException("Не удалось сохранить обновление")
                    if (!partial.renameTo(target)) throw IllegalStateException("Не удалось сохранить обновление")
                    snapshot = UpdateSnapshot(UpdateStage.READY, release, 100, "Обновление проверено и готово к установке")
                }
            } catch (error: Exception) {
                // Runs on cancel as well as on failure. A cancel, seen either as the flag or as
                // DownloadCancelled, returns to AVAILABLE with the same release so download can
                // start again.
                partial.delete()
                snapshot = if (cancelled.get() || error is DownloadCancelled) {
                    UpdateSnapshot(UpdateStage.AVAILABLE, release, message = "Скачивание отменено")
                } else {
                    UpdateSnapshot(UpdateStage.ERROR, release, message = error.publicError())
                }
            } finally {
                connection = null
                busy.set(false)
            }
        }
    }

    /**
     * Only sets the flag and drops the live connection. The worker notices at its next flag test,
     * or when the blocked read throws, and its catch writes the final snapshot.
     */
    fun cancelDownload() {
        if (snapshot.stage != UpdateStage.DOWNLOADING) return
        cancelled.set(true)
        connection?.disconnect()
    }

    /**
     * Stops the periodic check, aborts any transfer, then queues the state reset behind whatever
     * job the worker is running. The returned Future completes once the reset has run. It does not
     * touch busy, which the running job clears itself.
     */
    fun resetLocal(): Future<*> {
        onPause()
        cancelled.set(true)
        connection?.disconnect()
        return worker.submit {
            snapshot = UpdateSnapshot()
            lastCheck = Long.MIN_VALUE
            permissionRequested = false
            installerOpened = false
        }
    }

    /**
     * Needs READY, an idle worker and a live Activity. Without the install-sources permission it
     * only opens the settings screen and sets permissionRequested, so onResume calls install again
     * when the user returns.
     */
    fun install(activity: Activity) {
        // The installer sees only a content:// grant, never Valtezo's private path.
        if (!accountAvailable ||
            snapshot.stage != UpdateStage.READY ||
            busy.get() ||
            activity.isFinishing ||
            activity.isDestroyed
        ) return
        // The cached file can disappear between download and install. ERROR keeps the release so
        // download can fetch the file again.
        if (!UpdateApkProvider.file(context).isFile) {
            snapshot = snapshot.copy(UpdateStage.ERROR, message = "Файл удалён системой. Скачайте обновление повторно.")
            return
        }
        try {
            if (!context.packageManager.canRequestPackageInstalls()) {
                permissionRequested = true
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
                return
            }
            val uri = UpdateApkProvider.grantUri(context)
            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true)
            // Set before startActivity so that onResume, seeing installerOpened, moves INSTALLING
            // back to READY when the user comes back.
            installerOpened = true
            snapshot = snapshot.copy(UpdateStage.INSTALLING, message = "Подтвердите обновление в окне Android")
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // ActivityNotFoundException is caught before the general Exception because it is a
            // subclass of it. Both paths clear the flags so the next onResume runs a normal check.
            permissionRequested = false
            installerOpened = false
            snapshot = snapshot.copy(UpdateStage.READY, message = "Установщик Android недоступен на этом устройстве")
        } catch (_: Exception) {
            permissionRequested = false
            installerOpened = false
            snapshot = snapshot.copy(UpdateStage.READY, message = "Android не разрешил открыть установщик")
        }
    }

    /**
     * Accepts only the two fixed endpoints. The path after UPDATE_ORIGIN (for example
     * /api/v1/updates/android for MANIFEST_URL) is joined to each origin that
     * ControlPlaneRoutes.execute hands to the block, along with that attempt's budget. The probe
     * callback throws if invoked, and each connection is disconnected after the action returns or
     * throws.
     */
    private fun <T> withMirror(
        sourceUrl: String,
        deadline: Long,
        firstAttempt: Long = 8_000L,
        action: (HttpsURLConnection, Long) -> T,
    ): T {
        require(
            sourceUrl == "$UPDATE_ORIGIN/downloads/valtezo-android.apk" ||
                sourceUrl == MANIFEST_URL,
        )
        val path = sourceUrl.removePrefix(UPDATE_ORIGIN)
        return ControlPlaneRoutes.execute(
            origin = UPDATE_ORIGIN,
            method = "GET",
            deadlineMillis = deadline,
            attemptBudgetMillis = firstAttempt,
            probe = { _, _ -> error("Read-only update request") },
        ) { origin, attempt ->
            if (cancelled.get() && snapshot.stage == UpdateStage.DOWNLOADING) throw DownloadCancelled()
            // A cancelled download stops before opening another connection. A leftover cancel flag
            // does not block a later manifest read, because the flag counts only while
            // DOWNLOADING.
            request("$origin$path", attempt.toInt()).let { http ->
                try {
                    action(http, attempt)
                } finally {
                    http.disconnect()
                }
            }
        }
    }

    /**
     * Accepts only the manifest or APK path on UPDATE_ORIGIN or a ControlPlaneRoutes backup, opens
     * it without a proxy, and returns a connection already answered with 200 and identity
     * encoding. Example: a 300_000 ms attempt gets a 15_000 ms connect and 20_000 ms read timeout;
     * an 8_000 ms attempt gets 8_000 for both.
     */
    private fun request(url: String, attemptMillis: Int): HttpsURLConnection {
        require((listOf(UPDATE_ORIGIN) + ControlPlaneRoutes.backups).any {
            url == "$it/api/v1/updates/android" || url == "$it/downloads/valtezo-android.apk"
        })
        val connection = URL(url).openConnection(Proxy.NO_PROXY) as HttpsURLConnection
        // Published before the request is sent, so a cancel during connect can disconnect it.
        this.connection = connection
        try {
            // Redirects are not followed, so a 3xx is treated as a failed response rather than a
            // move to another URL.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = minOf(attemptMillis, 15_000)
            connection.readTimeout = minOf(attemptMillis, 20_000)
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("User-Agent", "Valtezo/0.6.22 (Android)")
            connection.setRequestProperty("Cache-Control", "no-cache")
            // Reading responseCode sends the request. Codes 502, 503 and 504 become
            // ControlHttpException; any other non-200 code becomes an IllegalArgumentException
            // whose message publicError shows unchanged.
            if (connection.responseCode in setOf(502, 503, 504)) throw ControlHttpException(connection.responseCode)
            if (connection.responseCode != 200) {
                throw IllegalArgumentException(
                    if (connection.responseCode == 404) "Обновления пока не опубликованы"
                    else "Сервер обновлений временно недоступен",
                )
            }
            // Identity encoding keeps the byte count and the hash of the raw stream comparable
            // with the published size and sha256.
            val encoding = connection.contentEncoding
            require(encoding.isNullOrEmpty() || encoding.equals("identity", ignoreCase = true)) {
                "Некорректный ответ сервера обновлений"
            }
            return connection
        } catch (error: Exception) {
            // Disconnects on any failure, so a rejected response does not keep its socket.
            connection.disconnect()
            throw error
        }
    }

    /**
     * The body is capped twice: by the announced length, where -1 for a missing length passes, and
     * by the running count, so an oversized body without a length still fails. The per-attempt
     * budget is also a hard deadline for the read.
     */
    private fun readManifest(): UpdateRelease = withMirror(MANIFEST_URL, 25_000) { http, attempt ->
        require(http.contentLengthLong <= UpdatePolicy.MAX_MANIFEST_BYTES) { "Ответ сервера обновлений слишком большой" }
        val output = ByteArrayOutputStream()
        val deadline = SystemClock.elapsedRealtime() + attempt
        http.inputStream.use { input ->
            val buffer = ByteArray(2048)
            while (true) {
                if (SystemClock.elapsedRealtime() > deadline) throw IOException("Manifest deadline")
                val read = input.read(buffer)
                if (read < 0) break
                require(output.size() + read <= UpdatePolicy.MAX_MANIFEST_BYTES) { "Ответ сервера обновлений слишком большой" }
                output.write(buffer, 0, read)
            }
        }
        // Decoded as UTF-8. The JSONObject constructor throws on malformed text, which publicError
        // reports with its generic message.
        val json = JSONObject(output.toString(Charsets.UTF_8.name()))
        val minSdk = json.readLong("minSdk")
        // The range is checked on the Long before toInt, so a huge value cannot wrap into a small
        // Int.
        require(minSdk in 26L..1000L) { "Некорректные требования обновления" }
        // Every field is required and typed. legacyCertificateSha256 is null when absent but fails
        // if present and not a string, and the built release must pass UpdatePolicy.validate
        // before it is returned.
        UpdatePolicy.validate(
            UpdateRelease(
                version = json.readString("version"),
                versionCode = json.readLong("versionCode"),
                minSdk = minSdk.toInt(),
                url = json.readString("url"),
                sha256 = json.readString("sha256"),
                size = json.readLong("size"),
                notes = json.readString("notes"),
                publishedAt = json.readString("publishedAt"),
                certificateSha256 = json.readString("certificateSha256"),
                legacyCertificateSha256 = json
                    .takeIf { it.has("legacyCertificateSha256") }
                    ?.readString("legacyCertificateSha256"),
            ),
        )
    }

    /**
     * get throws JSONException for a missing key; a present non-string value, including a number,
     * is rejected here.
     */
    private fun JSONObject.readString(key: String): String = (get(key) as? String)
        ?: throw IllegalArgumentException("Некорректный ответ сервера обновлений")

    /**
     * Only integral JSON numbers held as Int or Long pass. A value written with a decimal point,
     * or quoted as a string, fails.
     */
    private fun JSONObject.readLong(key: String): Long = when (val value = get(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException("Некорректный ответ сервера обновлений")
    }

    /**
     * Requests signing data with the flag that matches the API level, so currentSigners can read
     * it on either path.
     */
    private fun installedInfo(): PackageInfo =
        context.packageManager.getPackageInfo(
            context.packageName,
            if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES,
        )

    private fun installedVersion(): Long = installedInfo().codeCompat()

    /**
     * Reuses a file already on disk only if its length, SHA-256 and full APK checks match this
     * release. Any exception, or hashing that runs past 30 s, counts as invalid and leads to
     * AVAILABLE.
     */
    private fun cachedInstallerValid(release: UpdateRelease): Boolean {
        val cached = UpdateApkProvider.file(context)
        if (!cached.isFile || cached.length() != release.size) return false
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val deadline = SystemClock.elapsedRealtime() + 30_000
            cached.inputStream().use { input ->
                val buffer = ByteArray(32768)
                while (true) {
                    // return false leaves the whole function from inside use, which still closes
                    // the stream.
                    if (SystemClock.elapsedRealtime() > deadline) return false
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            hex(digest.digest()) == release.sha256 && run {
                verifyApk(cached, release)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Each certificate's encoded bytes are hashed with SHA-256 into lowercase hex. Null signing
     * data yields an empty set, which never equals a published root.
     */
    private fun currentSigners(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        } ?: return emptySet()
        return signatures.map { signature ->
            hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
        }.toSet()
    }

    /**
     * Throws on the first mismatch; download turns the throw into ERROR, and cachedInstallerValid
     * turns it into false.
     */
    private fun verifyApk(file: File, release: UpdateRelease) {
        val archive = context.packageManager.getPackageArchiveInfo(
            file.absolutePath,
            if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES,
        ) ?: throw IllegalArgumentException("Android не распознал файл обновления")
        val current = installedInfo()
        // The archive must be this package, carry exactly the manifest's version code and name,
        // and be newer than the installed app.
        require(
            archive.packageName == context.packageName &&
                archive.codeCompat() == release.versionCode &&
                archive.codeCompat() > current.codeCompat() &&
                archive.versionName == release.version,
        ) { "Файл не является обновлением Потока" }
        val signers = currentSigners(archive)
        // Below API 28 the legacy certificate is used when the manifest publishes one; on API 28+
        // certificateSha256 is always used.
        val publishedRoot = if (Build.VERSION.SDK_INT >= 28 || release.legacyCertificateSha256 == null) {
            release.certificateSha256
        } else {
            release.legacyCertificateSha256
        }
        // There must be exactly one signer, and it must be the published certificate, so multiple
        // signers fail here.
        require(signers == setOf(publishedRoot)) {
            "Подпись обновления не совпадает с опубликованной"
        }
        // The rotation history is read only for a single-signer archive on API 28+; in every other
        // case an empty set goes to signerCompatible.
        val archiveHistory = if (Build.VERSION.SDK_INT >= 28 &&
            archive.signingInfo?.hasMultipleSigners() == false
        ) {
            archive.signingInfo?.signingCertificateHistory?.map { signature ->
                hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
            }?.toSet() ?: emptySet()
        } else {
            emptySet()
        }

        // Compares the installed app's signers with the archive's signers and history; the rule
        // itself lives in UpdatePolicy.signerCompatible.
        require(UpdatePolicy.signerCompatible(currentSigners(current), signers, archiveHistory)) {
            "Обновление подписано другим разработчиком"
        }

        // The archive's minSdk must match the manifest and fit this device.
        require(
            archive.applicationInfo?.minSdkVersion == release.minSdk &&
                (archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) <= Build.VERSION.SDK_INT,
        ) { "Обновление не подходит этому Android" }
    }

    /**
     * longVersionCode includes the high bits on API 28+; older devices only have the Int
     * versionCode.
     */
    private fun PackageInfo.codeCompat(): Long =
        if (Build.VERSION.SDK_INT >= 28) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

    /**
     * Two lowercase digits per byte, with negative bytes formatted unsigned: -1 gives ff and 10
     * gives 0a.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    /**
     * SSL and timeout failures are tested before IOException because both are subclasses of it.
     * require and check messages reach the user cut to 180 characters.
     */
    private fun Exception.publicError() = when (this) {
        is SSLException -> "Не удалось подтвердить сертификат сервера обновлений"
        is SocketTimeoutException -> "Сервер обновлений не ответил вовремя. Повторите позже."
        is IllegalArgumentException, is IllegalStateException -> message?.take(180) ?: "Проверка обновления не пройдена"
        is IOException -> "Не удалось скачать обновление. Проверьте интернет и свободное место."
        else -> "Не удалось проверить обновление. Повторите позже."
    }

    /**
     * An IllegalStateException without a message. The download catch recognises it by type;
     * publicError would show its default text.
     */
    private class DownloadCancelled : IllegalStateException()

    companion object {
        private const val UPDATE_ORIGIN = "https://control.example"
        private const val MANIFEST_URL = "$UPDATE_ORIGIN/api/v1/updates/android"

        @Volatile private var instance: Updates? = null
        /**
         * Double-checked lazy singleton: the volatile field lets the unlocked read see a fully
         * built instance.
         */
        fun get(context: Context): Updates = instance ?: synchronized(this) {
            instance ?: Updates(context.applicationContext).also { instance = it }
        }
    }
}
