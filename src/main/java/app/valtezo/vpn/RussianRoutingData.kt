package app.valtezo.vpn

/**
 * Destinations routed direct. "+.a.b" is a name and its subdomains, "a.b" only that name; ipv4
 * holds CIDR ranges.
 */
object RussianRoutingData {
    val domains = listOf(
        "+.yandex.net",
        "+.yandex.com",
        "+.vk.com",
        "+.userapi.com",
        "+.mail.ru",
        "+.ozon.ru",
        "+.wildberries.ru",
        "+.gosuslugi.ru",
        "+.sberbank.ru",
        "+.tinkoff.ru",
        "+.avito.st",
        "ok.me",
    )

    val ipv4 = listOf(
        "5.255.255.0/24",
        "77.88.0.0/18",
        "87.240.128.0/18",
        "93.186.224.0/20",
        "94.100.176.0/20",
        "95.108.128.0/17",
        "213.180.192.0/19",
        "217.69.128.0/20",
    )
}
