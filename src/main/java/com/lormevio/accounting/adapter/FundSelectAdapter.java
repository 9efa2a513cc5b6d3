/*
 * Feeds the account selection popup list. setItems copies the accounts in, and initSelection marks
 * them from the current user's saved fund ids. The select and unselect calls flip a selected flag
 * stored on each Account and redraw after every change. Because the flag lives on the Account
 * objects, any holder of the same objects sees the choice; AccountListAdapter.applySelection reads
 * such flags.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.account.Account;
import com.lormevio.accounting.jz.JZApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the account selection popup; the selection is kept on the accounts themselves.
 */
public class FundSelectAdapter extends BaseAdapter {

    private final Context context;
    private final List<Account> items = new ArrayList<>();

    public FundSelectAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the entries, so the caller's list can change without affecting the rows.
     */
    public void setItems(List<Account> accounts, boolean animate) {
        items.clear();
        items.addAll(accounts);
        notifyDataSetChanged();
    }

    public List<Account> getItems() {
        return items;
    }

    /** Selects the accounts the user shows now: every account when none are chosen. */
    public void initSelection() {
        // Empty saved ids mean nothing was chosen, so every account starts selected. This matches
        // how AccountListAdapter treats an empty filter.
        List<String> fundIds = JZApp.getCurrentUser().getUserExtra().getFundIds();
        for (Account account : items) {
            account.setSelected(fundIds.isEmpty() || fundIds.contains(account.getFundId()));
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true for an empty list, since no account is unselected.
     */
    public boolean isAllSelected() {
        for (Account account : items) {
            if (!account.isSelected()) {
                return false;
            }
        }
        return true;
    }

    public void selectAll() {
        setAllSelected(true);
    }

    public void unselectAll() {
        setAllSelected(false);
    }

    private void setAllSelected(boolean selected) {
        for (Account account : items) {
            account.setSelected(selected);
        }
        notifyDataSetChanged();
    }

    public void select(Account account) {
        account.setSelected(true);
        notifyDataSetChanged();
    }

    public void unselect(Account account) {
        account.setSelected(false);
        notifyDataSetChanged();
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
        // Positions serve as ids, so an id is not stable across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given and otherwise inflates one; both child views are
        // looked up on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_fund_sel, parent, false);
        }
        Account account = items.get(position);
        ((TextView) convertView.findViewById(R.id.fund_name)).setText(account.getName());
        ((ImageView) convertView.findViewById(R.id.ic_sel)).setImageResource(
                account.isSelected() ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
        return convertView;
    }
}
