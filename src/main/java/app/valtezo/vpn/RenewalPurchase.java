/*
 * A zero-argument callback that, when run, calls AccountActivity.buyRenewal with the policy,
 * activity, both spinners, session, month list and plan list it captured, and returns that call's
 * result.
 */
package app.valtezo.vpn;

import android.widget.Spinner;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class RenewalPurchase implements Function0 {
    public final AccountPurchasePolicy policy;
    public final AccountActivity activity;
    public final Spinner monthsSpinner;
    public final AccountSession session;
    public final List months;
    public final Spinner devices;
    public final List availablePlans;

    /**
     * Both lists are stored by reference with no copy, so changes their owner makes before invoke
     * runs are seen by buyRenewal.
     */
    public RenewalPurchase(AccountPurchasePolicy policy, AccountActivity activity, Spinner monthsSpinner, AccountSession session, List months, Spinner devices, List availablePlans) {
        this.policy = policy;
        this.activity = activity;
        this.monthsSpinner = monthsSpinner;
        this.session = session;
        this.months = months;
        this.devices = devices;
        this.availablePlans = availablePlans;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The spinners themselves are passed rather than their selected items, which lets
        // buyRenewal read the selection as it stands when invoke runs.
        return AccountActivity.buyRenewal(this.policy, this.activity, this.monthsSpinner, this.session, this.months, this.devices, this.availablePlans);
    }
}
