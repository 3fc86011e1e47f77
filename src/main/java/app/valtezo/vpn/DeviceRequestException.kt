/*
 * Device request failure with a status; ControlPlaneRoutes.retryable retries 502–504.
 */
package app.valtezo.vpn

class DeviceRequestException(val status: Int, message: String) : IllegalArgumentException(message)
