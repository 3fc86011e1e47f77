/*
 * Lists the app sections in menu order, each with a route key and a display title.
 */
package app.valtezo.vpn

enum class AppSection(val route: String, val title: String) {
    CONNECTION("connection", "Подключение"),
    SUBSCRIPTION("subscription", "Подписка"),
    DEVICES("devices", "Устройства"),
    SUPPORT("support", "Поддержка"),
    SETTINGS("settings", "Настройки");

    companion object {
        /**
         * A null or unknown route falls back to SUBSCRIPTION.
         */
        fun fromRoute(route: String?) = entries.firstOrNull { it.route == route } ?: SUBSCRIPTION
    }
}
