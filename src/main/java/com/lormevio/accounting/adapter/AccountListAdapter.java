/*
 * Turns a list of accounts into the fund page's rows. setAccounts stores every account, and
 * refresh filters them into displayAccounts by the chosen fund ids and kind, then reports the
 * count and sum through the listener. The RecyclerView then binds its rows from displayAccounts.
 * Credit bill lines are kept per fund id and drawn under matching rows. The eye flag masks
 * amounts, and the expand flag hides every row without changing what refresh computes.
 * applySelection turns the selected flags on the accounts into the stored fund ids and saves them
 * on the current user's extra data.
 */
package com.lormevio.accounting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CreditBillInfo;
import com.lormevio.accounting.data.account.Account;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataProvider;
import com.lormevio.accounting.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fund page's account rows. It shows the accounts among the chosen fund ids (all when none
 * are chosen) of the chosen kind (0 all, 1 debt, 2 assets), and none while collapsed.
 */
public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountHolder> {

    /**
     * Callbacks the page gets from refresh: a summary after every filter, and a notice when the
     * filter falls back to all kinds.
     */
    public interface AccountListListener {
        void onAccountSummary(boolean isExpend, int fundShow, double money, int accountSize);

        void onAllTabSelected();
    }

    /**
     * Used only for its context when the selection is saved.
     */
    private final RecyclerView recyclerView;
    private final AccountListListener listener;
    private final List<Account> accounts = new ArrayList<>();
    private final List<Account> displayAccounts = new ArrayList<>();
    /**
     * Bill lines keyed by fund id; a later bill for the same account replaces the earlier one.
     */
    private final Map<String, CreditBillInfo> bills = new HashMap<>();
    private List<String> fundIds = new ArrayList<>();
    private boolean eyeOpen;
    private boolean fundExpend;
    /**
     * Kind filter: 0 shows all, 1 shows accounts that are not assets, and any other value shows
     * assets. refresh may reset it to 0.
     */
    private int fundShow;

    public AccountListAdapter(RecyclerView recyclerView, AccountListListener listener) {
        this.recyclerView = recyclerView;
        this.listener = listener;
    }

    public void setEyeOpen(boolean eyeOpen) {
        this.eyeOpen = eyeOpen;
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag; unlike changeFundExpend it neither refreshes nor redraws.
     */
    public void setFundExpend(boolean fundExpend) {
        this.fundExpend = fundExpend;
    }

    public void setFundShow(int fundShow) {
        this.fundShow = fundShow;
    }

    /**
     * Keeps the given list itself, so later changes to it take effect at the next refresh; an
     * empty list means no account filter.
     */
    public void setFundIds(List<String> fundIds) {
        this.fundIds = fundIds;
    }

    /**
     * Copies the entries into accounts, so later changes to the caller's list are not seen here.
     */
    public void setAccounts(List<Account> list, boolean animate) {
        accounts.clear();
        accounts.addAll(list);
        refresh(animate);
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public List<Account> getDisplayAccounts() {
        return displayAccounts;
    }

    public void addCreditBill(CreditBillInfo info) {
        bills.put(info.getFundId(), info);
        notifyDataSetChanged();
    }

    public void changeFundExpend(boolean fundExpend) {
        this.fundExpend = fundExpend;
        refresh(false);
    }

    /** Shows the accounts selected in the selection popup and keeps them as the shown fund ids. */
    public void applySelection() {
        List<String> ids = new ArrayList<>();
        for (Account account : accounts) {
            if (account.isSelected()) {
                ids.add(account.getFundId());
            }
        }
        // Selecting nothing leaves ids empty, which refresh treats as showing every account.
        fundIds = ids;
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        userExtra.setFundIds(ids);
        // The save runs on a worker thread with no result handling; the refresh below does not
        // wait for it.
        DataProvider.getInstance().getUserExtraService().updateUserExtra(recyclerView.getContext(), userExtra)
                .compose(JZApp.workerSThreadChange()).subscribe();
        refresh(false);
    }

    /**
     * Filters the accounts again and reports the count and total. A debt or assets filter that
     * matches nothing falls back to all accounts. The list stand-in has no animations.
     */
    public void refresh(boolean animate) {
        displayAccounts.clear();
        double money = 0;
        // At most two passes: the second runs only when the first found nothing and a kind filter
        // was set. Example: fundShow 1 with only a cash and a savings account finds nothing, so
        // pass 1 sets fundShow to 0, notifies the listener and takes both, still limited by
        // fundIds.
        for (int pass = 0; pass < 2 && displayAccounts.isEmpty(); pass++) {
            if (pass == 1) {
                if (fundShow == 0) {
                    break;
                }
                fundShow = 0;
                listener.onAllTabSelected();
            }
            for (Account account : accounts) {
                boolean shown = fundIds.isEmpty() || fundIds.contains(account.getFundId());
                // (fundShow == 1) != isAssets keeps non-assets for 1 and assets for any other
                // nonzero value.
                if (shown && (fundShow == 0 || (fundShow == 1) != account.isAssets())) {
                    displayAccounts.add(account);
                    // money stays 0 through an empty first pass, so the total covers only the pass
                    // that filled the list.
                    money += account.getMoney();
                }
            }
        }
        // Reported even while collapsed, when getItemCount returns 0.
        listener.onAccountSummary(fundExpend, fundShow, money, displayAccounts.size());
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return fundExpend ? displayAccounts.size() : 0;
    }

    @Override
    public AccountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AccountHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account, parent, false));
    }

    @Override
    public void onBindViewHolder(AccountHolder holder, int position) {
        Account account = displayAccounts.get(position);
        holder.name.setText(account.getName());
        // With the eye closed the amount is replaced by asterisks, and the bill's figures are
        // masked the same way below.
        holder.money.setText(eyeOpen ? DisplayUtils.formatMoney(account.getMoney()) : "******");
        CreditBillInfo bill = bills.get(account.getFundId());
        holder.bill.setVisibility(bill == null ? View.GONE : View.VISIBLE);
        if (bill != null) {
            // Example: month 5, statement in 3 days and payment due in 23 gives "5月账单  3天后出账
            // 23天后还款". A current bill then appends its expense and income.
            String text = bill.getMonth() + "月账单  " + bill.getBillDays() + "天后出账  " + bill.getDueDays() + "天后还款";
            if (bill.isCurrentBill()) {
                text += eyeOpen ? "  支出" + DisplayUtils.formatMoney(bill.getExpense())
                        + "  收入" + DisplayUtils.formatMoney(bill.getIncome()) : "  ******";
            }
            holder.bill.setText(text);
        }
    }

    /**
     * Holds the row's three text views so binding does not look them up again.
     */
    static class AccountHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView money;
        final TextView bill;

        AccountHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.account_name);
            money = (TextView) itemView.findViewById(R.id.account_money);
            bill = (TextView) itemView.findViewById(R.id.account_bill);
        }
    }
}
