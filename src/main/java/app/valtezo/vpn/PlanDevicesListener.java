/*
 * Recomputes the shown plan price each time a device count is picked. Each selection calls
 * AccountActivity.renderPlanPrice with the shared plan box, the devices spinner, the total and
 * note views, and the activity.
 */
package app.valtezo.vpn;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import kotlin.jvm.internal.Ref;

public final class PlanDevicesListener implements AdapterView.OnItemSelectedListener {
    final Ref.ObjectRef<List<AccountPlan>> selectedPlans;
    final Spinner devices;
    final TextView total;
    final AccountActivity activity;
    final TextView note;

    /**
     * Package-private, so only code in app.valtezo.vpn can build one. The views and box are stored
     * as given and read again at every selection, not once here.
     */
    PlanDevicesListener(Ref.ObjectRef<List<AccountPlan>> selectedPlans, Spinner devices, TextView total, AccountActivity activity, TextView note) {
        this.selectedPlans = selectedPlans;
        this.devices = devices;
        this.total = total;
        this.activity = activity;
        this.note = note;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // selectedPlans is a shared reference that PlanMonthsListener reassigns, so pricing uses
        // the month filter chosen last.
        AccountActivity.renderPlanPrice(this.selectedPlans, this.devices, this.total, this.activity, this.note);
    }

    /**
     * Clearing the selection runs no pricing, so the last total and note stay on screen.
     */
    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
