/*
 * Enrollment outcome paired with a message that defaults to empty.
 */
package app.valtezo.vpn

data class EnrollmentResult(val action: EnrollmentAction, val message: String = "")
