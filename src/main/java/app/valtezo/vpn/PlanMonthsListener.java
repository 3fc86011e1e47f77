/*
 * Handles a new choice on the months spinner. It keeps the plans with that month count, puts them
 * in the shared reference and refills the devices spinner with labels. It then reselects the
 * previous device count when the new list offers it and renders the price.
 */
package app.valtezo.vpn;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Ref;

public final class PlanMonthsListener implements AdapterView.OnItemSelectedListener {
    final AccountPurchasePolicy policy;
    /**
     * The devices spinner's positions index into this list.
     */
    final Ref.ObjectRef<List<AccountPlan>> selectedPlans;
    final List<AccountPlan> availablePlans;
    final Spinner devices;
    /**
     * Indexed by the months spinner position.
     */
    final List<Integer> months;
    final AccountActivity activity;
    final TextView total;
    final TextView note;

    PlanMonthsListener(AccountPurchasePolicy policy, Ref.ObjectRef<List<AccountPlan>> selectedPlans, List<AccountPlan> availablePlans, Spinner devices, List<Integer> months, AccountActivity activity, TextView total, TextView note) {
        this.policy = policy;
        this.selectedPlans = selectedPlans;
        this.availablePlans = availablePlans;
        this.devices = devices;
        this.months = months;
        this.activity = activity;
        this.total = total;
        this.note = note;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // This is read before the list is replaced, so it holds the device count chosen under the
        // previous month count. With no selection it falls back to the policy's renewal device
        // count.
        AccountPlan selectedPlan = AccountActivity.selectedPlan(this.selectedPlans, this.devices);
        int devices = selectedPlan != null ? selectedPlan.getDevices() : this.policy.getRenewalDevices();
        Iterator<AccountPlan> availableIterator = this.availablePlans.iterator();
        List<AccountPlan> monthPlans = new ArrayList<>();
        while (availableIterator.hasNext()) {
            AccountPlan accountPlan = availableIterator.next();
            if (accountPlan.getMonths() == this.months.get(position).intValue()) {
                monthPlans.add(accountPlan);
            }
        }
        // Written through the shared ref so the devices listener and renderPlanPrice see the new
        // list.
        this.selectedPlans.element = monthPlans;
        ArrayAdapter arrayAdapter = (ArrayAdapter) this.devices.getAdapter();
        arrayAdapter.clear();
        List<AccountPlan> plans = this.selectedPlans.element;
        List<String> labels = new ArrayList<>(plans.size());
        Iterator<AccountPlan> planIterator = plans.iterator();
        while (planIterator.hasNext()) {
            AccountPlan plan = planIterator.next();
            // Each label is the device count, then the text that money produces for the ruble
            // price.
            labels.add(plan.getDevices() + " устр. · " + this.activity.money(plan.getPriceRub()));
        }
        arrayAdapter.addAll(labels);
        arrayAdapter.notifyDataSetChanged();
        Iterator<AccountPlan> selectedIterator = this.selectedPlans.element.iterator();
        int selectedIndex = -1;
        int index = 0;
        while (true) {
            if (!selectedIterator.hasNext()) {
                break;
            }
            // For example, if 3 devices were chosen and the new counts are 1, 3 and 5, index 1 is
            // kept. If 3 is missing, the index stays -1 and position 0 is selected.
            if (selectedIterator.next().getDevices() == devices) {
                selectedIndex = index;
                break;
            }
            index++;
        }
        this.devices.setSelection(Math.max(selectedIndex, 0));
        // This runs after setSelection so the price reflects the device row just chosen.
        AccountActivity.renderPlanPrice(this.selectedPlans, this.devices, this.total, this.activity, this.note);
    }

    /**
     * Losing the selection leaves the plans and the price unchanged.
     */
    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
