/*
 * Checks update release metadata and decides whether a release is newer than the installed build
 * and whether its signer can replace the installed one. isNewer calls validate first, so a
 * malformed release throws IllegalArgumentException rather than returning false. The constants set
 * the update URLs, size limits and check interval.
 */
package app.valtezo.vpn

import java.time.OffsetDateTime

object UpdatePolicy {
    const val ORIGIN = "https://control.example"
    const val MANIFEST_URL = "$ORIGIN/api/v1/updates/android"
    const val APK_URL = "$ORIGIN/downloads/valtezo-android.apk"
    /**
     * 256 MiB, or 268,435,456 bytes; validate also uses it as the upper bound on size.
     */
    const val MAX_APK_BYTES = 256L * 1024L * 1024L
    const val MAX_MANIFEST_BYTES = 16 * 1024
    /**
     * One hour in milliseconds.
     */
    const val CHECK_INTERVAL_MS = 60L * 60L * 1000L

    /**
     * Three dot-separated parts, each 0 or one to four digits with no leading zero, and matches()
     * needs the whole string: "1.20.3" passes, while "01.2.3" and "10000.0.0" fail.
     */
    private val version = Regex("(?:0|[1-9][0-9]{0,3})\\.(?:0|[1-9][0-9]{0,3})\\.(?:0|[1-9][0-9]{0,3})")
    /**
     * Exactly 64 lowercase hex characters, so an uppercase digest is rejected.
     */
    private val hash = Regex("[a-f0-9]{64}")

    /**
     * Each require throws IllegalArgumentException at the first failing check; on success the same
     * instance is returned unchanged.
     */
    fun validate(value: UpdateRelease): UpdateRelease {
        require(version.matches(value.version)) { "Некорректная версия обновления" }
        require(value.versionCode in 1L..2100000000L) { "Некорректный номер обновления" }
        require(value.minSdk in 26..1000) { "Некорректные требования обновления" }
        // Exact string equality, so any other host, path or query string fails.
        require(value.url == APK_URL) { "Обновление должно поступать с сайта Потока" }
        require(hash.matches(value.sha256)) { "Некорректная подпись обновления" }
        require(hash.matches(value.certificateSha256)) { "Некорректная подпись обновления" }
        // A null legacy digest passes, and only a present value is checked.
        value.legacyCertificateSha256?.let { require(hash.matches(it)) { "Некорректная подпись обновления" } }
        require(value.size in 1024..MAX_APK_BYTES) { "Некорректный размер обновления" }
        // Control characters are rejected, except tab, line feed and carriage return.
        require(
            value.notes.length <= 2048 &&
                value.notes.none { it in '\u0000'..'\u0008' || it in '\u000b'..'\u000c' || it in '\u000e'..'\u001f' }
        ) { "Некорректное описание обновления" }
        require(value.publishedAt.length in 1..40) { "Некорректная дата обновления" }
        // Any parse failure is rethrown as IllegalArgumentException with the date message; the
        // string must carry an offset, so a value without one fails.
        try {
            OffsetDateTime.parse(value.publishedAt)
        } catch (e: Exception) {
            throw IllegalArgumentException("Некорректная дата обновления")
        }
        return value
    }

    fun isNewer(value: UpdateRelease, installedCode: Long): Boolean =
        validate(value).versionCode > installedCode

    /**
     * Passes when both current sets are non-empty and either equal, or both hold one signer and
     * the candidate history contains the installed one: installed {A} against candidate {B} with
     * history {A} passes.
     */
    fun signerCompatible(
        installedCurrent: Set<String>,
        candidateCurrent: Set<String>,
        candidateHistory: Set<String>,
    ): Boolean = installedCurrent.isNotEmpty()
        && candidateCurrent.isNotEmpty()
        && (
            installedCurrent == candidateCurrent ||
                installedCurrent.size == 1 &&
                candidateCurrent.size == 1 &&
                candidateHistory.contains(installedCurrent.single())
            )
}
