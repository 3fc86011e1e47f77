package app.valtezo.vpn;

import android.widget.Spinner;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * No-argument callback that holds the purchase policy, the activity, the session and two spinners
 * with their lists.
 */
public final /* synthetic */ class AccountActivity$$ExternalSyntheticLambda85 implements Function0 {
    public final /* synthetic */ AccountPurchasePolicy f$0;
    public final /* synthetic */ AccountActivity f$1;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ AccountSession f$3;
    public final /* synthetic */ List f$4;
    public final /* synthetic */ Spinner f$5;
    public final /* synthetic */ List f$6;

    public /* synthetic */ AccountActivity$$ExternalSyntheticLambda85(AccountPurchasePolicy accountPurchasePolicy, AccountActivity accountActivity, Spinner spinner, AccountSession accountSession, List list, Spinner secondSpinner, List secondList) {
        this.f$0 = accountPurchasePolicy;
        this.f$1 = accountActivity;
        this.f$2 = spinner;
        this.f$3 = accountSession;
        this.f$4 = list;
        this.f$5 = secondSpinner;
        this.f$6 = secondList;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // All seven captured values go to the handler in constructor order, and its result is
        // returned unchanged.
        return AccountActivity.$r8$lambda$Xtcct08BV_89bJmkFGeL8ilbVw4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
