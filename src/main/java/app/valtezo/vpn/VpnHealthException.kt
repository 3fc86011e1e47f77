/*
 * An IOException subtype with a fixed message and no constructor arguments.
 */
package app.valtezo.vpn

import java.io.IOException

class VpnHealthException : IOException("Проверка выхода через VPN пока не прошла")
