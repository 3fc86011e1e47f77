package app.valtezo.vpn;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * Re-renders the device-upgrade quote on every selection change in the devices spinner.
 */
public final class AccountActivity$showDeviceUpgrades$5 implements AdapterView.OnItemSelectedListener {
    final /* synthetic */ List<DeviceUpgradeQuote> $quotes;
    final /* synthetic */ Spinner $devices;
    final /* synthetic */ TextView $extra;
    final /* synthetic */ AccountActivity this$0;
    final /* synthetic */ TextView $total;
    final /* synthetic */ TextView $note;

    AccountActivity$showDeviceUpgrades$5(List<DeviceUpgradeQuote> quotes, Spinner devices, TextView extra, AccountActivity accountActivity, TextView total, TextView note) {
        this.$quotes = quotes;
        this.$devices = devices;
        this.$extra = extra;
        this.this$0 = accountActivity;
        this.$total = total;
        this.$note = note;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position and id are not passed on; renderQuote receives the spinner itself.
        AccountActivity.showDeviceUpgrades$renderQuote(this.$quotes, this.$devices, this.$extra, this.this$0, this.$total, this.$note);
    }

    /**
     * When the selection is cleared, the last rendered quote stays on screen.
     */
    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
