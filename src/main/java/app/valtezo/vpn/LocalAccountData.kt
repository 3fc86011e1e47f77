/*
 * Wipes the app's local data: it revokes the update grant, clears the preferences files found in
 * shared_prefs plus two fixed names, deletes every database, and empties the internal and external
 * file and cache directories. Each action runs inside step, which records only the first exception
 * so the remaining actions still run, and that exception is rethrown after all of them have been
 * tried.
 */
package app.valtezo.vpn

import android.content.Context
import java.io.File

object LocalAccountData {
    fun clear(context: Context) {
        var error: Exception? = null
        fun step(block: () -> Unit) { try { block() } catch (e: Exception) { if (error == null) error = e } }
        step { UpdateApkProvider.clearGrant(context) }
        // This preferences file is filtered out below, so its contents survive the wipe.
        val deviceSession = "valtezo_identity_lifecycle"
        File(context.applicationInfo.dataDir, "shared_prefs").listFiles()
            .orEmpty()
            .filter { it.extension == "xml" }
            .map { it.nameWithoutExtension }
            .plus(listOf("valtezo_controls", "valtezo_connection_lifecycle"))
            .distinct()
            .filterNot { it == deviceSession }
            .forEach { name -> step { check(context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()) } }
        context.databaseList().forEach { database -> step { check(context.deleteDatabase(database)) } }
        (listOf(
            context.filesDir,
            context.cacheDir,
            context.noBackupFilesDir,
            context.codeCacheDir
        ) + context.getExternalFilesDirs(null).filterNotNull() + context.externalCacheDirs.filterNotNull())
            .forEach { root -> root.listFiles().orEmpty().forEach { child -> step { check(child.deleteRecursively()) { "Не удалось удалить локальные файлы Потока" } } } }
        error?.let { throw it }
    }
}
