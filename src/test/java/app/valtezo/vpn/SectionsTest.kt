/*
 * Drives the account screen's devices, support and settings sections through the shared AppTest
 * helpers against the stub server. Each test checks the visible text, what SecureStore and the
 * controller still hold, and the device records on the server. Device rows are recognised by the "
 * · android" fragment in their text. Server state is read under the StubServer lock, and steps
 * that finish asynchronously are polled with await.
 */
package app.valtezo.vpn

import android.widget.Switch
import com.wireguard.crypto.KeyPair
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import valtezo.stubs.StubServer

class SectionsTest : AppTest() {
    private fun listed(screen: AccountActivity) = texts(screen).filter { it.contains(" · android") }

    @Test
    fun anotherDeviceIsRemovedThenThisPhoneAndTheConnectionScreenOffersAddingIt() {
        val session = signedInPhone()
        // Gets an access code from the account and activates a second key with it, so the account
        // is at its limit of 2 devices before the screen opens.
        val code = AccountApi.request("access-code", "POST", JSONObject(), session).getString("accessCode")
        ValtezoApi.activate("https://vpn.example", code, KeyPair())
        val screen = launch(AccountActivity::class.java, AppSection.DEVICES)
        shows(screen, "Занято 2 из 2, свободно 0")
        assertEquals(2, listed(screen).size)
        click(screen, "Удалить устройство")
        // Polled because removal finishes asynchronously, and the one remaining row must be this
        // phone.
        await { listed(screen).size == 1 }
        assertTrue(listed(screen).single().endsWith("этот телефон"))
        click(screen, "Удалить этот телефон")
        shows(screen, "Добавить этот телефон")
        assertNull(controller.profile)
        // Removing this phone revokes every device of the user on the server and drops the
        // controller's profile, and the main screen then offers to add it again.
        assertTrue(synchronized(StubServer) { StubServer.devices.filter { it.user?.id == session.userId }.all { it.revoked } })
        shows(launch(MainActivity::class.java), "Добавить этот телефон")
    }

    @Test
    fun forgettingThisPhoneKeepsItOnTheAccount() {
        val session = signedInPhone()
        val screen = launch(AccountActivity::class.java, AppSection.DEVICES)
        click(screen, "Забыть на этом телефоне")
        shows(screen, "Добавить этот телефон")
        assertNull(SecureStore(app).load())
        // Forgetting clears the local profile only, and the user's single device on the server
        // stays unrevoked.
        assertTrue(synchronized(StubServer) { StubServer.devices.single { it.user?.id == session.userId }.revoked.not() })
    }

    @Test
    fun supportTicketIsCheckedSentAndListed() {
        signIn(user(paid = false))
        val screen = launch(AccountActivity::class.java, AppSection.SUPPORT)
        shows(screen, Support.EMAIL)
        // "Ок" has 2 characters, below the 3 to 120 allowed for a subject, so sending is refused
        // with that message.
        type(screen, "Тема", "Ок")
        type(screen, "Опишите вопрос", "Не подключается")
        click(screen, "Отправить")
        shows(screen, "Тема должна содержать от 3 до 120 символов")
        type(screen, "Тема", "Не подключается YouTube")
        type(screen, "Опишите вопрос", "После обновления YouTube не открывается через VPN.")
        click(screen, "Отправить")
        shows(screen, "отправлено")
        shows(screen, "· Не подключается YouTube · открыто")
    }

    @Test
    fun adFilterPersists() {
        signIn(user(paid = false))
        val screen = launch(AccountActivity::class.java, AppSection.SETTINGS)
        await { views(screen.window.decorView).any { it is Switch } }
        // single() also asserts that the settings section shows exactly one switch.
        views(screen.window.decorView).filterIsInstance<Switch>().single().performClick()
        assertTrue(ConnectionPreferences.filterAds(app))
        // A freshly launched settings screen must show the switch on, which proves the choice was
        // stored and not just held by the first screen.
        await { views(launch(AccountActivity::class.java, AppSection.SETTINGS).window.decorView).filterIsInstance<Switch>().any { it.isChecked } }
    }

    @Test
    fun signOutClearsTheAccountAndThisPhone() {
        val session = signedInPhone()
        val screen = launch(AccountActivity::class.java, AppSection.SETTINGS)
        click(screen, "Выйти из аккаунта")
        await { screen.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertNull(SecureStore(app).loadAccount())
        assertNull(controller.profile)
        assertTrue(!app.accountGate.permits())
        // Revocation on the server is polled rather than checked at once, after the local account,
        // profile and gate are already cleared.
        await { synchronized(StubServer) { StubServer.devices.single { it.user?.id == session.userId }.revoked } }
    }
}
