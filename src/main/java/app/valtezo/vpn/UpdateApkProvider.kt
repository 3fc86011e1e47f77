/*
 * Serves one prepared APK from the app cache, read-only, through a content provider. A URI is
 * accepted only when its first path segment equals the token kept in private SharedPreferences.
 * grantUri replaces that token and revokes read grants on the previous URI, and clearGrant revokes
 * the grant and erases the token. Every query, type lookup and file open goes through apk, which
 * also requires the file to sit directly in the verified-updates directory.
 */
package app.valtezo.vpn

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

class UpdateApkProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun attachInfo(context: Context, info: ProviderInfo) {
        // Startup throws IllegalStateException unless the manifest makes the provider non-exported
        // with per-URI grants, so other apps reach it only through a granted URI.
        check(!info.exported && info.grantUriPermissions) { "Update provider must be private" }
        super.attachInfo(context, info)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val apk = apk(uri)
        val defaults = listOf("_display_name", "_size")
        // Unrecognized column names are dropped; a null projection yields both columns, and a
        // projection with only other names yields one row with no columns.
        val columns = projection?.filter { it == "_display_name" || it == "_size" } ?: defaults
        return MatrixCursor(columns.toTypedArray(), 1).apply {
            // _size is the file length in bytes.
            addRow(columns.map { if (it == "_display_name") FILE_NAME else apk.length() }.toTypedArray())
        }
    }

    /**
     * apk runs only for its checks, so an unknown or stale URI throws FileNotFoundException
     * instead of returning a type.
     */
    override fun getType(uri: Uri): String = "application/vnd.android.package-archive".also { apk(uri) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only exactly "r" is accepted; "rw", for instance, throws SecurityException.
        if (mode != "r") throw SecurityException("Read-only update")
        return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw SecurityException("Read-only update")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw SecurityException("Read-only update")
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw SecurityException("Read-only update")

    // Serves only the URI carrying the currently granted token.
    private fun apk(uri: Uri): File {
        // A null context, as before attachment, is reported the same way as an unknown update.
        val context = context ?: throw FileNotFoundException()
        val grants = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = grants.getString(KEY_URI_TOKEN, null)
        if (uri.scheme != "content" || uri.authority != context.packageName + ".updates" ||
            uri.query != null || uri.fragment != null || token == null ||
            uri.pathSegments != listOf(token, FILE_NAME)
        ) {
            throw FileNotFoundException("Unknown update")
        }
        val file = file(context)
        // canonicalFile resolves symbolic links, so a link pointing outside the directory is
        // refused, as is a missing file or a directory.
        if (!file.isFile || file.canonicalFile.parentFile != directory(context).canonicalFile) {
            throw FileNotFoundException("No update prepared")
        }
        return file
    }

    companion object {
        private const val FILE_NAME = "Valtezo.apk"
        private const val PREFS = "valtezo_update_grants"
        private const val KEY_URI_TOKEN = "uri_token"

        fun directory(context: Context): File = File(context.cacheDir, "verified-updates")

        /**
         * This is the only file ever served; apk derives both paths again to compare canonical
         * parents.
         */
        fun file(context: Context): File = File(directory(context), "current.apk")

        fun clearGrant(context: Context) {
            val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            preferences.getString(KEY_URI_TOKEN, null)?.let { token ->
                context.revokeUriPermission(
                    Uri.Builder()
                        .scheme("content")
                        .authority(context.packageName + ".updates")
                        .appendPath(token)
                        .appendPath(FILE_NAME)
                        .build(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            // commit writes synchronously and returns false on failure, which check turns into
            // IllegalStateException.
            check(preferences.edit().clear().commit())
        }

        fun grantUri(context: Context): Uri {
            val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The previous URI loses its read grants, and once the new token is committed apk
            // rejects that URI as well.
            preferences.getString(KEY_URI_TOKEN, null)?.let { token ->
                context.revokeUriPermission(
                    Uri.Builder()
                        .scheme("content")
                        .authority(context.packageName + ".updates")
                        .appendPath(token)
                        .appendPath(FILE_NAME)
                        .build(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            // A fresh random token each call makes every returned URI distinct.
            val token = UUID.randomUUID().toString()
            check(
                preferences.edit()
                .putString(KEY_URI_TOKEN, token)
                .commit(),
            )
            // Built exactly as apk expects it; the URI carries no access on its own until read
            // permission is granted with it.
            return Uri.Builder()
                .scheme("content")
                .authority(context.packageName + ".updates")
                .appendPath(token)
                .appendPath(FILE_NAME)
                .build()
        }
    }
}
