/*
 * Binds each account record to a row of item_account_detail, reusing a recycled row when one is
 * passed in. The list is kept as passed in, not copied, so count and rows follow whatever that
 * list holds. A row's id is just its position.
 */
package com.zendatec.sweetalk.wallet;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendatec.sweetalk.R;

import java.util.List;

/** Rows of the account detail: what, when, and the coins in (+) or out (-). */
public class AccountDetailAdapter extends BaseAdapter {
    private final Context context;
    private final List<AccountDetailRequest.AccountRecord> items;

    public AccountDetailAdapter(Context context, List<AccountDetailRequest.AccountRecord> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false returns the row for the list to add, rather than
        // adding it to parent.
        View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_account_detail, parent, false);
        AccountDetailRequest.AccountRecord r = items.get(position);
        ((TextView) v.findViewById(R.id.titleTV)).setText(r.title);
        ((TextView) v.findViewById(R.id.timeTV)).setText(DateFormat.format("yyyy-MM-dd HH:mm", r.time * 1000L));
        ((TextView) v.findViewById(R.id.amountTV)).setText((r.amount > 0 ? "+" : "") + r.amount);
        return v;
    }
}
