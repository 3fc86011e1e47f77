/*
 * Enrollment outcomes, carried by EnrollmentResult together with an optional message.
 */
package app.valtezo.vpn

enum class EnrollmentAction { READY, DEVICES, SUBSCRIPTION, RETRY, CANCELED }
