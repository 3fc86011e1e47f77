/*
 * Tests the account screen against the stub server, acting as a user. They cover sign-up confirmed
 * by an emailed code, sign-in of a subscriber that adds this phone, the messages for a malformed
 * email and a wrong password, and activation by access code followed by a repeated bootstrap.
 */
package app.valtezo.vpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import valtezo.stubs.StubServer

class AccountTest : AppTest() {
    @Test
    fun newUserConfirmsEmailWithCodeAndLandsInSubscriptionWithoutOne() {
        val screen = launch(AccountActivity::class.java)
        // nanoTime makes the address unique, so the account does not collide with others in the
        // shared StubServer.users.
        val email = "new${System.nanoTime()}@mail.example"
        type(screen, "Электронная почта", email)
        type(screen, "Пароль", "long-password")
        click(screen, "Создать аккаунт")
        shows(screen, "Введите 6 цифр из письма")
        // The confirmation code is read from the stub server's record for this address.
        type(screen, "Код из письма", StubServer.users.getValue(email).code!!)
        click(screen, "Войти")
        shows(screen, "Нужна действующая подписка, чтобы добавить этот телефон.")
        // An account without a subscription is still permitted by the gate, even though it cannot
        // add the phone.
        assertTrue(app.accountGate.permits())
        assertEquals(email, SecureStore(app).loadAccount()!!.email)
        shows(screen, "Подписка не активна")
    }

    @Test
    fun subscriberSignsInAndThisPhoneIsAdded() {
        val user = user(paid = true)
        val screen = launch(AccountActivity::class.java)
        type(screen, "Электронная почта", user.email)
        type(screen, "Пароль", user.password)
        click(screen, "Войти")
        await { screen.isFinishing }
        // After a successful sign-in, the account screen finishes and starts the launcher.
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        val profile = controller.profile!!
        assertEquals(user.id, profile.ownerUserId)
        assertEquals(profile.deviceId, SecureStore(app).load()!!.deviceId)
        val main = launch(MainActivity::class.java)
        // With a permitted account and a profile, MainActivity hides the account button, so
        // neither of its labels is visible.
        await { texts(main).none { it == "Добавить этот телефон" || it == "Войти в аккаунт" } }
    }

    @Test
    fun wrongPasswordAndMalformedEmailShowTheirMessages() {
        val user = user(paid = false)
        val screen = launch(AccountActivity::class.java)
        type(screen, "Электронная почта", "not-an-email")
        type(screen, "Пароль", "long-password")
        click(screen, "Войти")
        shows(screen, "Укажите адрес электронной почты")
        type(screen, "Электронная почта", user.email)
        type(screen, "Пароль", "wrong-password")
        click(screen, "Войти")
        shows(screen, "Неверная почта или пароль")
        assertTrue(!app.accountGate.permits())
    }

    @Test
    fun activationCodeAddsThePhoneAndBootstrapReusesItsIdentity() {
        val session = signIn(user(paid = true))
        val code = AccountApi.request("access-code", "POST", JSONObject(), session).getString("accessCode")
        // "pending" marks a callback that has not run yet, since null means success.
        var result: String? = "pending"
        controller.activate("https://vpn.example/", code, AccountPolicy.pendingIdentity(session.userId)) { result = it }
        await { result != "pending" }
        assertEquals(null, result)
        assertEquals(session.userId, controller.profile!!.ownerUserId)

        val store = SecureStore(app)
        // Bootstrapping twice from the stored pending data must return the same device id.
        val first = ValtezoApi.bootstrap(store.pendingBootstrapFor("https://control.example"))
        val again = ValtezoApi.bootstrap(store.pendingBootstrapFor("https://control.example"))
        assertEquals("https://control.example", first.server)
        assertEquals(first.deviceId, again.deviceId)
        assertNotNull(first.config(VpnMode.ALL, false))
    }
}
