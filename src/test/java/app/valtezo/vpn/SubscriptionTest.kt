/*
 * Covers the subscription section's pickers, price display and checkout hand-off against the stub
 * server. Spinners are found by walking the view tree once they appear. A selection is pushed to
 * the listener directly rather than waiting for the spinner to dispatch it. paysInBrowser picks a
 * payment method, waits for a VIEW intent and checks that AccountCommerce.checkoutUrl returns that
 * URL unchanged.
 */
package app.valtezo.vpn

import android.content.Intent
import android.widget.Spinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import valtezo.stubs.StubServer

class SubscriptionTest : AppTest() {
    private fun spinners(screen: AccountActivity): List<Spinner> {
        await { views(screen.window.decorView).filterIsInstance<Spinner>().isNotEmpty() }
        return views(screen.window.decorView).filterIsInstance<Spinner>()
    }

    private fun select(spinner: Spinner, position: Int) {
        spinner.setSelection(position)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, position, position.toLong())
    }

    private fun paysInBrowser(screen: AccountActivity, method: String): String {
        click(screen, method)
        await { shadowOf(screen).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val url = shadowOf(screen).nextStartedActivity.dataString!!
        assertEquals(url, AccountCommerce.checkoutUrl(url))
        return url
    }

    @Test
    fun monthsRefillDevicesAndPriceAndRenewalOpensCheckout() {
        signIn(user(paid = false))
        val screen = launch(AccountActivity::class.java, AppSection.SUBSCRIPTION)
        // The spinners appear in order: months, then devices, then the upgrade picker that the
        // next test takes at index 2.
        val (months, devices) = spinners(screen)
        shows(screen, screen.money(199))
        select(months, 1)
        // Changing the period refills the device list with prices for the new period: 567 for one
        // device and 2 × 567 = 1134 for two.
        assertEquals(listOf("1 устр. · ${screen.money(567)}", "2 устр. · ${screen.money(1134)}"), (0..1).map { devices.adapter.getItem(it) })
        shows(screen, screen.money(567))
        select(devices, 1)
        shows(screen, screen.money(1134))
        click(screen, "Оплатить продление")
        paysInBrowser(screen, "СБП · QR-код")
        // After checkout the pending order shows 3 months, 2 devices and 1134, so position 1 of
        // the months spinner is the 3-month period.
        shows(screen, "3 мес. · 2 устр. · ${screen.money(1134)} · ожидает оплаты")
    }

    @Test
    fun deviceUpgradeQuoteIsOrderedAndPaidInTheBrowser() {
        val user = user(paid = true, devices = 2)
        signIn(user)
        val screen = launch(AccountActivity::class.java, AppSection.SUBSCRIPTION)
        val upgrades = spinners(screen)[2]
        // With 2 devices the first upgrade offer is 3 devices, and position 1 is the next one, 4
        // devices, shown as +2 to the current 2.
        assertEquals("3 устр.", upgrades.adapter.getItem(0))
        select(upgrades, 1)
        shows(screen, "+2 устр. к текущим 2")
        click(screen, "Увеличить лимит")
        paysInBrowser(screen, "Банковская карта")
        val order = synchronized(StubServer) { user.orders.last() }
        // The last order records kind devices, the 4-device total and payment method 36 for the
        // card button.
        assertEquals(listOf("devices", 4, 36), listOf(order.getString("kind"), order.getInt("devices"), order.getInt("paymentMethod")))
    }

    @Test
    fun blockedOrderShowsItsPaymentBlockReason() {
        val user = user(paid = false)
        synchronized(StubServer) {
            // The order is seeded under the StubServer lock with canPay false and a reason, which
            // the screen must show as given.
            user.orders += JSONObject().put("id", java.util.UUID.randomUUID().toString()).put("kind", "renewal").put("months", 1)
                .put("devices", 1).put("priceRub", 199).put("status", "pending").put("canPay", false)
                .put("paymentBlockedReason", "Касса отклонила этот счёт").put("createdAt", java.time.Instant.now().toString())
        }
        signIn(user)
        val screen = launch(AccountActivity::class.java, AppSection.SUBSCRIPTION)
        shows(screen, "Касса отклонила этот счёт")
    }
}
