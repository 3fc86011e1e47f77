package app.valtezo.vpn;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * Re-renders the device-upgrade quote on every selection change in the devices spinner.
 */
public final class DeviceUpgradeListener implements AdapterView.OnItemSelectedListener {
    final List<DeviceUpgradeQuote> quotes;
    final Spinner devices;
    final TextView extra;
    final AccountActivity activity;
    final TextView total;
    final TextView note;

    DeviceUpgradeListener(List<DeviceUpgradeQuote> quotes, Spinner devices, TextView extra, AccountActivity activity, TextView total, TextView note) {
        this.quotes = quotes;
        this.devices = devices;
        this.extra = extra;
        this.activity = activity;
        this.total = total;
        this.note = note;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position and id are not passed on; renderUpgradeQuote receives the spinner itself.
        AccountActivity.renderUpgradeQuote(this.quotes, this.devices, this.extra, this.activity, this.total, this.note);
    }

    /**
     * When the selection is cleared, the last rendered quote stays on screen.
     */
    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
