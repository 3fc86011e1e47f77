/*
 * Runs the update flow against a release published on the stub server: check, download,
 * verification and hand-off to the installer. The Before step gives the package manager this app's
 * signer and version code 28. It also declares the archive at download.part as the same package
 * with version 29 and the same signer, and allows install requests. publish sets the release with
 * the SHA-256 of the signer. settle runs one second of main-looper time so the screen redraws
 * before the next click.
 */
package app.valtezo.vpn

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import valtezo.stubs.StubServer

class UpdatesTest : AppTest() {
    /**
     * Fixed seeds keep the signer and archive bytes identical on every run.
     */
    private val signer = Signature(Random(7).nextBytes(64))
    private val apk = Random(9).nextBytes(8192)

    /** Android's answers: this app's signer, the archive's package info, the install permission. */
    @Before
    fun android() {
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            signingInfo = signing
            longVersionCode = 28
        }
        shadowOf(app.packageManager).setPackageArchiveInfo(
            File(UpdateApkProvider.directory(app), "download.part").absolutePath,
            PackageInfo().apply {
                packageName = app.packageName
                versionName = "0.6.23"
                longVersionCode = 29
                signingInfo = signing
                applicationInfo = ApplicationInfo().apply { minSdkVersion = 26 }
            },
        )
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        signIn(user(paid = false))
    }

    private fun publish(version: String, code: Long) {
        // Lowercase hex of the SHA-256 of the signature bytes, two digits per byte; for example,
        // byte 10 becomes 0a.
        val certificate = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()).joinToString("") { "%02x".format(it) }
        // copyOf leaves apk untouched when a test alters the served bytes, so apk stays the
        // expected content.
        StubServer.release = StubServer.Release(apk.copyOf(), version, code, certificate)
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun newerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() {
        publish("0.6.23", 29)
        val screen = launch(AccountActivity::class.java, AppSection.SETTINGS)
        await { Updates.get(app).snapshot.stage == UpdateStage.AVAILABLE }
        settle()
        click(screen, "Скачать")
        await { Updates.get(app).snapshot.stage == UpdateStage.READY }
        settle()
        click(screen, "Установить")
        val install = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertEquals("content", install.data!!.scheme)
        // The installer gets a content URI whose stream must return exactly the published bytes.
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun fileThatDiffersFromTheManifestEndsInError() {
        publish("0.6.23", 29)
        launch(AccountActivity::class.java, AppSection.SETTINGS)
        await { Updates.get(app).snapshot.stage == UpdateStage.AVAILABLE }
        // Changes one byte of the served archive after the check, so the downloaded file no longer
        // matches the release it announced.
        StubServer.release!!.apk[100] = (StubServer.release!!.apk[100] + 1).toByte()
        Updates.get(app).download()
        await { Updates.get(app).snapshot.stage == UpdateStage.ERROR }
        assertEquals("Проверка файла обновления не пройдена. Повторите проверку.", Updates.get(app).snapshot.message)
    }

    @Test
    fun sameVersionIsCurrentAndABadManifestIsAnError() {
        // Version code 28 equals the installed one, so the release counts as current rather than
        // available.
        publish("0.6.22", 28)
        Updates.get(app).check()
        await { Updates.get(app).snapshot.stage == UpdateStage.CURRENT }
        // A version name with a leading zero is rejected with Некорректная версия обновления.
        publish("01.6.23", 29)
        Updates.get(app).check()
        await { Updates.get(app).snapshot.stage == UpdateStage.ERROR }
        assertEquals("Некорректная версия обновления", Updates.get(app).snapshot.message)
    }
}
