/*
 * Captures an activity, ticket, serial and session at construction and, when called with an
 * EnrollmentResult, passes all of them to AccountActivity.showEnrollmentResult and returns
 * whatever that returns.
 */
package app.valtezo.vpn;

import kotlin.jvm.functions.Function1;

public final class EnrollmentResultHandler implements Function1 {
    public final AccountActivity activity;
    public final long ticket;
    public final long serial;
    public final AccountSession session;

    public EnrollmentResultHandler(AccountActivity activity, long ticket, long serial, AccountSession session) {
        this.activity = activity;
        this.ticket = ticket;
        this.serial = serial;
        this.session = session;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object result) {
        // The unchecked cast throws ClassCastException if the caller passes anything but an
        // EnrollmentResult.
        return AccountActivity.showEnrollmentResult(this.activity, this.ticket, this.serial, this.session, (EnrollmentResult) result);
    }
}
