/*
 * Release metadata that UpdatePolicy.validate checks; legacyCertificateSha256 is optional and
 * defaults to null.
 */
package app.valtezo.vpn

data class UpdateRelease(
    val version: String,
    val versionCode: Long,
    val minSdk: Int,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String,
    val publishedAt: String,
    val certificateSha256: String,
    val legacyCertificateSha256: String? = null,
)
