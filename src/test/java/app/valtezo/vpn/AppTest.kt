/*
 * Base class for the app tests. It starts the host harness before each test and stops it after.
 * Helpers create stub-server users and sign them in through the real API and controller. Others
 * find views by their visible text or input hint and act on them. Each wait goes through
 * Host.idleUntil, and a timeout reports the controller's snapshot.
 */
package app.valtezo.vpn

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import valtezo.stubs.Host
import valtezo.stubs.StubServer

/** Runs each test in a fresh process under the host harness, with helpers that act as a user. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: ValtezoApp get() = Host.app
    val controller: VpnController get() = app.controller

    @Before
    fun startHost() = Host.start()

    @After
    fun stopHost() = Host.stop()

    /**
     * A timeout is rethrown with the current connection snapshot, to show where the flow stopped.
     */
    fun await(condition: () -> Boolean) = try {
        Host.idleUntil(condition = condition)
    } catch (error: AssertionError) {
        throw AssertionError("Timed out at ${controller.snapshot}", error)
    }

    /** A verified account in the server's memory; paid marks a renewal order paid, as billing would. */
    fun user(paid: Boolean, devices: Int = 2): StubServer.User {
        // Marked verified, so signing in needs no email code.
        val user = StubServer.User("u${System.nanoTime()}@mail.example", "password-123").apply { verified = true }
        // Guarded by the StubServer monitor because the test thread writes users that the stub
        // server also reads.
        synchronized(StubServer) {
            StubServer.users[user.email] = user
            // createdAt is one day in the past, so the renewal order is already paid when the test
            // begins.
            if (paid) user.orders += JSONObject().put("id", java.util.UUID.randomUUID().toString()).put("kind", "renewal")
                .put("months", 1).put("devices", devices).put("priceRub", 199).put("status", "paid")
                .put("createdAt", Instant.now().minus(Duration.ofDays(1)).toString())
        }
        return user
    }

    /** Signs in through the account API and VpnController.adoptAccount, as the sign-in screen does. */
    fun signIn(user: StubServer.User): AccountSession {
        // The ticket is taken before the login request, as the sign-in screen takes it.
        val ticket = app.accountIsolation!!.beginAuthentication()
        val session = AccountSession.fromResponse(
            AccountApi.request("login", "POST", JSONObject().put("email", user.email).put("password", user.password)),
        )
        var result: String? = "pending"
        controller.adoptAccount(session, AccountApi.request("me", session = session), ticket) { result = it }
        await { result != "pending" }
        // check throws IllegalStateException with the controller's message when adoption fails.
        check(result == null) { result!! }
        return session
    }

    /** Signs in and adds this phone. */
    fun signedInPhone(paid: Boolean = true): AccountSession {
        val session = signIn(user(paid))
        var result: String? = "pending"
        // activateAccount adds this phone for the signed-in account; the callback gets null on
        // success.
        controller.activateAccount { result = it }
        await { result != "pending" }
        check(result == null) { result!! }
        return session
    }

    fun <T : Activity> launch(type: Class<T>, section: AppSection? = null): T =
        Robolectric.buildActivity(type, Intent(app, type).putExtra(AccountActivity.ROUTE, section?.route)).setup().get()

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Only views that are shown count, so text in hidden views never matches.
     */
    fun texts(activity: Activity) = views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun view(activity: Activity, text: String): TextView {
        await { texts(activity).any { it == text } }
        // After the wait, the first shown view with exactly this text is returned.
        return views(activity.window.decorView).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }
    }

    fun click(activity: Activity, text: String) {
        view(activity, text).performClick()
        // Lets queued work run once after the click.
        await { true }
    }

    fun type(activity: Activity, hint: String, value: String) =
        views(activity.window.decorView).filterIsInstance<EditText>().first { it.hint == hint }.setText(value)

    fun shows(activity: Activity, text: String) = try {
        // Matches a substring, so a message inside a longer text also counts.
        await { texts(activity).any { it.contains(text) } }
    } catch (error: AssertionError) {
        throw AssertionError("\"$text\" not shown: ${texts(activity)}", error)
    }
}
