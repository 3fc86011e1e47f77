/*
 * Spinner adapter that restyles the platform simple spinner row. The row gets white 16sp text and
 * padding scaled through the activity's dp. Drop-down rows reuse the same styling and add the
 * activity's ink background.
 */
package app.valtezo.vpn;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public final class AccountSpinnerAdapter extends ArrayAdapter<String> {
    final AccountActivity activity;

    AccountSpinnerAdapter(AccountActivity activity, List<String> items) {
        super(activity, android.R.layout.simple_spinner_item, items);
        this.activity = activity;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The cast holds because simple_spinner_item's root view is a TextView.
        TextView textView = (TextView) view;
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16.0f);
        textView.setPadding(this.activity.dp(14), this.activity.dp(15), this.activity.dp(14), this.activity.dp(15));
        return view;
    }

    @Override // android.widget.BaseAdapter, android.widget.SpinnerAdapter
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Going through getView keeps closed and open rows styled the same; only drop-down rows
        // get the background.
        View view = getView(position, convertView, parent);
        view.setBackgroundColor(this.activity.ink);
        return view;
    }
}
