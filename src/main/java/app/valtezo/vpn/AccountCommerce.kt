/*
 * Checks account, plan, order, payment-method and checkout-link data parsed from server JSON
 * before the app shows or pays for anything. A shared integer reader rejects fractions and
 * non-numbers. Most functions turn an invalid field into null, false, an empty list or a
 * user-facing message, while orderId, validatePaymentAmount, orderPaymentMethod and checkoutUrl
 * throw IllegalArgumentException. purchasePolicy builds the AccountPurchasePolicy that
 * renewalPlans, upgradeIsCurrent and paymentBlockReason compare plans, quotes and pending orders
 * against.
 */
package app.valtezo.vpn

import java.net.URI
import java.time.Instant
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object AccountCommerce {
  private val uuid =
      Regex("^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$")

  /**
   * True only when server, id and token all equal their current values, so a change in any one of
   * them counts as a different device.
   */
  fun sameDeviceIdentity(
      server: String,
      id: String,
      token: String,
      currentServer: String,
      currentId: String,
      currentToken: String,
  ): Boolean = server == currentServer && id == currentId && token == currentToken

  // Reads a finite whole number; fractions and non-numeric values give null.
  private fun JSONObject.integer(key: String): Long? {
    // Strings such as "5" are not Numbers and give null here.
    val number = opt(key) as? Number ?: return null
    val whole = number.toLong()
    return whole.takeIf {
      // A NaN or infinite value fails the first test. 3.5 truncates to 3 and fails the second, and
      // so does 1e19, which clamps to Long.MAX_VALUE and no longer equals the original double.
      abs(number.toDouble()) <= Double.MAX_VALUE && number.toDouble() == whole.toDouble()
    }
  }

  /**
   * Returns null unless both counts are whole numbers in range. For example, max 5 and used 7 give
   * remaining 0.
   */
  fun allowance(value: JSONObject): DeviceAllowance? {
    val maxDevices = value.integer("maxDevices") ?: return null
    val usedDevices = value.integer("usedDevices") ?: return null
    if (maxDevices !in 1L..100L || usedDevices !in 0L..100L) return null
    val remaining = (maxDevices - usedDevices).coerceAtLeast(0)
    // An optional remainingDevices must equal the computed value. A present but non-integer value
    // reads as null, which never equals remaining, so it also rejects.
    if (value.has("remainingDevices") &&
        value.integer("remainingDevices") != remaining) {
      return null
    }
    return DeviceAllowance(
        maximum = maxDevices.toInt(),
        used = usedDevices.toInt(),
        remaining = remaining.toInt(),
    )
  }

  /**
   * Malformed or disabled entries are dropped rather than failing the whole list. A missing
   * "enabled" counts as enabled, and a null array gives an empty list.
   */
  fun plans(values: JSONArray?): List<AccountPlan> =
      List(values?.length() ?: 0) { index ->
            val value = values?.optJSONObject(index) ?: return@List null
            val months = value.integer("months") ?: return@List null
            val devices = value.integer("devices") ?: return@List null
            val price = value.integer("priceRub") ?: return@List null
            val id = value.optString("id")
            val name = value.optString("name")
            if (!uuid.matches(id) ||
                name.length !in 1..80 ||
                months !in 1..36 ||
                devices !in 1..100 ||
                price !in 1..10_000_000 ||
                !value.optBoolean("enabled", true)) {
              null
            } else {
              AccountPlan(id, name, months.toInt(), devices.toInt(), price)
            }
          }
          .filterNotNull()
          .sortedWith(compareBy({ it.months }, { it.devices }, { it.priceRub }))

  fun orderId(value: String): String {
    require(uuid.matches(value)) { "Некорректный номер заказа" }
    return value
  }

  /**
   * An order without "kind" is treated as a renewal.
   */
  fun sameTerms(order: JSONObject, plan: AccountPlan): Boolean =
      order.optString("kind", "renewal") == "renewal" &&
          order.integer("months") == plan.months.toLong() &&
          order.integer("devices") == plan.devices.toLong() &&
          order.integer("priceRub") == plan.priceRub.toLong()

  private fun timestamp(value: String): Instant? = runCatching { Instant.parse(value) }.getOrNull()

  /**
   * Any invalid field makes the whole policy null. The returns inside the List builder and the
   * also block leave purchasePolicy itself, because List is inline.
   */
  fun purchasePolicy(summary: JSONObject?): AccountPurchasePolicy? {
    val policy = summary?.optJSONObject("purchasePolicy") ?: return null
    val minimumDevices =
        policy.integer("minimumDevices")?.takeIf { it in 1..100 }?.toInt() ?: return null
    val currentDevices =
        policy.integer("currentDevices")?.takeIf { it in 1..100 }?.toInt() ?: return null
    val renewalMonths =
        policy.integer("renewalMonths")?.takeIf { it in 1..36 }?.toInt() ?: return null
    // Must be a real JSON boolean; the text "true" is rejected.
    val renewalDevicesOnly = policy.opt("renewalDevicesOnly") as? Boolean ?: return null
    val renewalDevices =
        policy.integer("renewalDevices")?.takeIf { it in 1..100 }?.toInt() ?: return null
    // When renewal is locked to one size, that size must be the current device count.
    if (renewalDevicesOnly && renewalDevices != currentDevices) return null

    val upgrades = policy.optJSONArray("deviceUpgrades") ?: return null
    if (upgrades.length() > 100) return null
    return AccountPurchasePolicy(
        minimumDevices = minimumDevices,
        currentDevices = currentDevices,
        renewalMonths = renewalMonths,
        renewalDevicesOnly = renewalDevicesOnly,
        renewalDevices = renewalDevices,
        deviceUpgrades =
            List(upgrades.length()) { index ->
                  val item = upgrades.optJSONObject(index) ?: return null
                  // Each upgrade must raise the limit above the current count and reach the
                  // minimum. With current 3 and minimum 2, a quote for 3 devices rejects the
                  // policy and one for 5 passes.
                  val devices =
                      item.integer("devices")
                          ?.takeIf { it in (currentDevices + 1L)..100L && it >= minimumDevices }
                          ?.toInt() ?: return null
                  val price =
                      item.integer("priceRub")?.takeIf { it in 1L..10_000_000L } ?: return null
                  val fromDevices = item.integer("fromDevices")?.takeIf { it == currentDevices.toLong() }
                      ?.toInt() ?: return null
                  // Kept as the original text so it can later be compared character for character
                  // with an order's upgradeExpiresAt.
                  val expiresAt = item.opt("expiresAt") as? String ?: return null
                  if (timestamp(expiresAt) == null) return null
                  DeviceUpgradeQuote(devices, price, expiresAt, fromDevices)
                }
                .also { quotes -> if (quotes.distinctBy { it.devices }.size != quotes.size) return null }
                .sortedBy { it.devices },
    )
  }

  /**
   * Keeps plans that meet the device minimum and, when renewal is locked, only plans with exactly
   * renewalDevices.
   */
  fun renewalPlans(
      plans: List<AccountPlan>,
      policy: AccountPurchasePolicy,
  ) =
      plans.filter {
        it.devices >= policy.minimumDevices &&
            (!policy.renewalDevicesOnly || it.devices == policy.renewalDevices)
      }

  /**
   * A quote is usable only if it still starts from the current count, has not expired at now and
   * is contained in the policy's own quote list.
   */
  fun upgradeIsCurrent(
      quote: DeviceUpgradeQuote,
      policy: AccountPurchasePolicy,
      now: Instant = Instant.now(),
  ) =
      quote.fromDevices == policy.currentDevices &&
          quote.devices >= policy.minimumDevices &&
          quote.devices > quote.fromDevices &&
          timestamp(quote.expiresAt)?.isAfter(now) == true &&
          quote in policy.deviceUpgrades

  /**
   * Unlike sameTerms, "kind" has no default here, so an order without it never matches.
   */
  fun sameUpgradeTerms(order: JSONObject, quote: DeviceUpgradeQuote) =
      order.optString("kind") == "devices" &&
          order.integer("months") == 0L &&
          order.integer("devices") == quote.devices.toLong() &&
          order.integer("priceRub") == quote.priceRub.toLong() &&
          order.integer("upgradeFromDevices") == quote.fromDevices.toLong() &&
          order.optString("upgradeExpiresAt") == quote.expiresAt

  /**
   * Two orders agree only if id, kind, the four integer fields and the expiry text all agree. A
   * field that is missing or non-integer in both reads null on both sides and counts as equal.
   */
  fun sameOrderTerms(first: JSONObject, second: JSONObject): Boolean {
    if (first.optString("id") != second.optString("id") ||
        first.optString("kind", "renewal") != second.optString("kind", "renewal")) {
      return false
    }
    listOf("months", "devices", "priceRub", "upgradeFromDevices")
        .forEach { key ->
          if (first.integer(key) != second.integer(key)) return false
        }
    return first.optString("upgradeExpiresAt", "") == second.optString("upgradeExpiresAt", "")
  }

  /**
   * Non-object array entries are skipped, and the first order with the id wins.
   */
  fun currentOrder(summary: JSONObject, id: String): JSONObject? =
      summary
          .optJSONArray("orders")
          ?.let { orders -> List(orders.length(), orders::optJSONObject).filterNotNull() }
          ?.firstOrNull { it.optString("id") == id }

  /**
   * Returns null when the order may be paid, otherwise a message to show. The checks run in a
   * fixed order, so the earliest failing one decides the message.
   */
  fun paymentBlockReason(
      order: JSONObject,
      summary: JSONObject?,
      now: Instant = Instant.now(),
  ): String? {
    val policy =
        purchasePolicy(summary)
            ?: return "Не удалось проверить условия подписки. Обновите данные."
    if (order.optString("status") != "pending" ||
        order.optString("paymentStatus") in setOf("review", "confirmed")) {
      return "Этот заказ уже обработан. Обновите статус."
    }
    // Only a JSON boolean true allows payment.
    if (order.opt("canPay") != true) {
      val message = order.optString("paymentBlockedReason").takeIf {
        // The literal text "null" is treated like an absent reason. The message is capped at 300
        // characters.
        it.isNotBlank() && it != "null"
      } ?: "Этот заказ больше нельзя оплатить. Обновите данные и создайте новый."
      return message.take(300)
    }
    val devices =
        order.integer("devices")?.takeIf { it in 1..100 }
            ?: return "Не удалось проверить лимит заказа."
    // For example, with a minimum of 4, an order for 3 devices is blocked.
    if (devices < policy.minimumDevices) {
      return "Лимит нельзя уменьшить ниже ${policy.minimumDevices} устройств. Создайте новый заказ."
    }
    return when (order.optString("kind", "renewal")) {
      "renewal" ->
          if (order.integer("months")?.takeIf { it in 1..36 } != null) {
            null
          } else {
            "Не удалось проверить срок заказа."
          }
      "devices" -> {
        val fromDevices = order.integer("upgradeFromDevices")
        val expiresAt = timestamp(order.optString("upgradeExpiresAt"))
        val subscriptionExpiresAt =
            timestamp(summary?.optJSONObject("subscription")?.optString("expiresAt").orEmpty())
        // An upgrade is payable only if it starts from the current count, raises it, has not
        // expired, and expires at the same instant as the subscription. An unparseable
        // subscription expiry gives null, which never equals a parsed upgrade expiry.
        if (order.integer("months") == 0L &&
            fromDevices == policy.currentDevices.toLong() &&
            devices > policy.currentDevices &&
            expiresAt?.isAfter(now) == true &&
            expiresAt == subscriptionExpiresAt) {
          null
        } else {
          "Подписка изменилась. Обновите стоимость добавления устройств."
        }
      }
      else -> "Обновите приложение, чтобы оплатить этот тип заказа."
    }
  }

  /**
   * Offers only the two built-in methods whose ids the server lists, always in the order 44 then
   * 36. More than 20 listed entries disables payment entirely.
   */
  fun paymentMethods(config: JSONObject): List<AccountPaymentMethod> {
    val payments = config.optJSONObject("payments") ?: return emptyList()
    if (payments.opt("enabled") != true ||
        payments.optString("provider") !in setOf("freekassa", "pally", "platega")) {
      return emptyList()
    }
    val methods = payments.optJSONArray("methods") ?: return emptyList()
    if (methods.length() > 20) return emptyList()
    val ids = List(methods.length(), methods::optJSONObject).mapNotNull { it?.integer("id") }.toSet()
    return listOf(
            AccountPaymentMethod(44, "СБП · QR-код"),
            AccountPaymentMethod(36, "Банковская карта"),
        )
        .filter { it.id.toLong() in ids }
  }

  fun validatePaymentAmount(config: JSONObject, method: Int, amount: Long) {
    // Passing this check guarantees that payments and methods exist and that a method with this id
    // is present, so the get calls and first below succeed.
    require(paymentMethods(config).any { it.id == method }) { "Этот способ оплаты пока недоступен." }
    val payments = config.getJSONObject("payments")
    val methods =
        payments.getJSONArray("methods").let { values ->
            List(values.length(), values::optJSONObject).filterNotNull()
        }
    val selected = methods.first { it.integer("id") == method.toLong() }
    val minimum =
        when {
          !selected.has("minimumRub") -> 1L
          else -> selected.integer("minimumRub")
        }
    // Without maximumRub, platega allows at most 10 000 and other providers 10 000 000. For
    // example, a platega amount of 15 000 is refused.
    val maximum =
        when {
          selected.has("maximumRub") -> selected.integer("maximumRub")
          payments.optString("provider") == "platega" -> 10_000L
          else -> 10_000_000L
        }
    // A limit that is present but not a whole number reads as null here and is reported as
    // unverifiable data rather than as an amount error.
    if (minimum == null || maximum == null || minimum !in 1L..10_000_000L || minimum > maximum ||
        maximum > 10_000_000L) {
      throw IllegalArgumentException("Не удалось проверить сумму оплаты. Обновите данные.")
    }
    require(amount in minimum..maximum) {
      "Для этого способа оплаты сумма должна быть от $minimum до $maximum ₽. Выберите другой срок или способ оплаты."
    }
  }

  fun orderPaymentMethod(order: JSONObject): Int? {
    // An absent or JSON-null method means none is saved. Any other value must be 44 or 36, and a
    // fractional value fails the require.
    if (!order.has("paymentMethod") || order.isNull("paymentMethod")) return null
    val method = order.integer("paymentMethod")
    require(method == 44L || method == 36L) {
      "Не удалось проверить способ оплаты сохранённого счёта. Обновите заказы."
    }
    return method?.toInt()
  }

  fun checkoutUrl(value: String): String {
    // Platega links are handled by their own stricter check first. If that check rejects a link,
    // it reaches the host table below, which lists no platega host, and is refused there.
    plategaPaymentUrl(value)?.let { return it }
    require(value.length in 1..4096 && value.none(Char::isISOControl)) { "Некорректная ссылка оплаты" }
    val url = runCatching { URI(value) }.getOrElse { throw IllegalArgumentException("Некорректная ссылка оплаты") }
    val allowedPath =
        when (url.host) {
          "pay.freekassa.net" -> Regex("^/form/[1-9][0-9]{0,19}/[a-fA-F0-9]{24,128}$")
          "fkwallet.io" -> Regex("^/payment/[1-9][0-9]{0,19}/[a-fA-F0-9]{32}$")
          "pally.info",
          "pal24.pro" -> Regex("https://(?:pally\\.info|pal24\\.pro)/transfer/[A-Za-z0-9]{1,64}")
          "fmt.me" -> Regex("^/form/[1-9][0-9]{0,19}/[a-fA-F0-9]{32}$")
          else -> null
        }
    // Only plain https links on the default port pass, with no user info, query or fragment, and
    // with a path shape allowed for the host.
    require(
        url.scheme == "https" &&
            url.rawUserInfo == null &&
            url.port == -1 &&
            url.rawFragment == null &&
            url.rawQuery == null &&
            allowedPath?.matches(
                if (url.host == "pally.info" || url.host == "pal24.pro") value else url.rawPath.orEmpty()
            ) == true) {
      "Некорректная ссылка платёжной кассы"
    }
    return url.toASCIIString()
  }

  /**
   * Returns the link in a canonical form, or null if any check fails.
   */
  private fun plategaPaymentUrl(value: String): String? {
    if (value.length > 2048) return null
    if (!Regex("https://pay\\.platega\\.io(?:/[A-Za-z0-9._~%+/-]*)?(?:\\?[A-Za-z0-9._~%+=&-]+)?")
        .matches(value) || Regex("%(?![a-fA-F0-9]{2})").containsMatchIn(value)) return null
    // Every percent escape must decode to a letter, digit or one of a few symbols.
    if (Regex("%[a-fA-F0-9]{2}").findAll(value).any {
          !Integer.parseInt(it.value.drop(1), 16).toChar().toString().matches(Regex("[A-Za-z0-9_~+&=-]"))
        }) return null
    val path = value.removePrefix("https://pay.platega.io").substringBefore('?')
    // Empty, "." and ".." path segments are refused, so normalization cannot change the path.
    if (path.contains("//") || path.split('/').any { it == "." || it == ".." }) return null
    val normalized =
        if (value.startsWith("https://pay.platega.io/")) value
        else "https://pay.platega.io/" + value.removePrefix("https://pay.platega.io")
    val parsed = runCatching { URI(normalized) }.getOrNull() ?: return null
    // Accepted only if parsing and normalizing the URI reproduce the exact text.
    return normalized.takeIf {
      parsed.toASCIIString() == it && parsed.normalize().toASCIIString() == it
    }
  }
}
