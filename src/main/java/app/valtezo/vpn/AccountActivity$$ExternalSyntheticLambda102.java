package app.valtezo.vpn;

import kotlin.jvm.functions.Function1;

/**
 * Carries the activity, two long values and a session, and hands them with each EnrollmentResult
 * to the activity's static handler.
 */
public final /* synthetic */ class AccountActivity$$ExternalSyntheticLambda102 implements Function1 {
    public final /* synthetic */ AccountActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ AccountSession f$3;

    public /* synthetic */ AccountActivity$$ExternalSyntheticLambda102(AccountActivity accountActivity, long first, long second, AccountSession accountSession) {
        this.f$0 = accountActivity;
        this.f$1 = first;
        this.f$2 = second;
        this.f$3 = accountSession;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object result) {
        // Any argument other than an EnrollmentResult fails this cast with ClassCastException.
        return AccountActivity.$r8$lambda$BcwS411XLWmcmizqy2fpddKLyqc(this.f$0, this.f$1, this.f$2, this.f$3, (EnrollmentResult) result);
    }
}
