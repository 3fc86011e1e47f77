package app.valtezo.vpn;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import kotlin.jvm.internal.Ref;

/**
 * Re-renders the price when the device selection changes.
 */
public final class AccountActivity$showPlans$6 implements AdapterView.OnItemSelectedListener {
    final /* synthetic */ Ref.ObjectRef<List<AccountPlan>> $selectedPlans;
    final /* synthetic */ Spinner $devices;
    final /* synthetic */ TextView $total;
    final /* synthetic */ AccountActivity this$0;
    final /* synthetic */ TextView $note;

    AccountActivity$showPlans$6(Ref.ObjectRef<List<AccountPlan>> selectedPlans, Spinner devices, TextView total, AccountActivity accountActivity, TextView note) {
        this.$selectedPlans = selectedPlans;
        this.$devices = devices;
        this.$total = total;
        this.this$0 = accountActivity;
        this.$note = note;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // selectedPlans is a shared reference that showPlans$7 reassigns, so pricing uses the
        // month filter chosen last.
        AccountActivity.showPlans$renderPrice(this.$selectedPlans, this.$devices, this.$total, this.this$0, this.$note);
    }

    /**
     * When the selection is cleared, the last price stays shown.
     */
    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
