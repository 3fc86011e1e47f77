package app.valtezo.vpn

import java.io.IOException

/**
 * A 502, 503 or 504 from a control-plane route; as a transport failure it is an IOException.
 */
class ControlHttpException(val status: Int) : IOException("Сервер Потока временно недоступен (HTTP $status)")
