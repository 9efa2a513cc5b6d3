/*
 * Shows a fund account's repayments grouped by month in an expandable list and opens the repayment
 * editor for a tapped entry. onCreate reads the CreditExtra and FundAccount from the intent and
 * builds the list. loadData then turns each month's statistics into a RefundGroup paired with that
 * month's repayments and hands all pairs to RefundListAdapter once the stream completes. A group
 * holding exactly one repayment acts as a leaf that opens it directly. Other groups expand into
 * children, which are looked up by the group's month in the adapter's map. Any
 * AccountChangedEvent2 on the app event bus closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.AccountChangedEvent2;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.service.DataProvider;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.DataResult;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditRefundListActivity extends BaseActivity {

    /**
     * Extra keys written by newIntent and read back by readIntent, so the two must stay in sync.
     */
    public static final String CREDIT_EXTRA_KEY = "PARAM_CREDIT_EXTRA";
    public static final String ACCOUNT_KEY = "PARAM_ACCOUNT";

    /**
     * Both are set by readIntent and later dereferenced without null checks by openRepayment,
     * loadData, isCreditAccount and isBilled.
     */
    private CreditExtra creditExtra;
    private FundAccount account;

    /**
     * Created in initViews. The click listeners read its live lists, and loadData's onComplete
     * fills it.
     */
    private RefundListAdapter adapter;

    DataProvider dataProvider;

    /**
     * Both arguments must be non-null, otherwise readIntent shows an error toast and the screen
     * closes at once.
     */
    public static Intent newIntent(Context context, CreditExtra creditExtra, FundAccount account) {
        Intent intent = new Intent(context, CreditRefundListActivity.class);
        intent.putExtra(CREDIT_EXTRA_KEY, creditExtra);
        intent.putExtra(ACCOUNT_KEY, account);
        return intent;
    }


    /**
     * Obtained in the constructor so it is ready before onCreate runs any loading.
     */
    public CreditRefundListActivity() {
        dataProvider = DataProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund_list);
        readIntent(getIntent());
        // readIntent may call finish(), which does not stop onCreate. This return keeps initViews
        // and loadData from touching the null fields.
        if (isFinishing()) return;
        initViews();
        loadData();
        // Registered through addDisposable. Only AccountChangedEvent2 reacts, by closing the
        // screen; all other bus events are ignored.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) throws Exception {
                if (event instanceof AccountChangedEvent2) {
                    finish();
                }
            }
        }));
    }

    /**
     * Precondition for the rest of the screen: both parcelables must be present, otherwise a toast
     * is shown and the activity finishes.
     */
    private void readIntent(Intent intent) {
        this.creditExtra = intent.getParcelableExtra(CREDIT_EXTRA_KEY);
        this.account = intent.getParcelableExtra(ACCOUNT_KEY);
        if (this.creditExtra == null || this.account == null) {
            showToast("数据异常");
            finish();
        }
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final ExpandableListView listView = (ExpandableListView) findViewById(R.id.refund_list);
        adapter = new RefundListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A group with a single repayment opens it, and returning true consumes the click
                // so the list does not try to expand it. Otherwise the arrow is rotated and false
                // lets the list toggle expansion itself.
                RefundGroup group = adapter.getGroups().get(groupPosition);
                if (group.repayment != null) {
                    openRepayment(group.repayment);
                    return true;
                }
                final ImageView arrow = (ImageView) v.findViewById(R.id.expand_arrow);
                // On expand, the rotation to 180 degrees is posted 50 ms later; on collapse, it is
                // rotated back to 0 at once.
                if (!listView.isGroupExpanded(groupPosition)) {
                    JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            arrow.animate().rotation(180f).setDuration(50).start();
                        }
                    }, 50);
                } else {
                    arrow.animate().rotation(0f).setDuration(50).start();
                }
                return false;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Children are looked up by the group's month in the same map the adapter renders
                // from. childPosition therefore indexes the same reversed list that is on screen.
                RefundGroup group = adapter.getGroups().get(groupPosition);
                CreditRepayment repayment = adapter.getChildrenMap().get(group.month).get(childPosition);
                openRepayment(repayment);
                return true;
            }
        });
    }

    /**
     * Loads the charge linked to this repayment for the account. An empty DataResult becomes
     * NoDataException, which goes to the error consumer. On success it starts CreditRefundActivity
     * with a null credit extra, the account and the charge id.
     */
    private void openRepayment(CreditRepayment repayment) {
        dataProvider.getCreditRepaymentService()
                .getRepaymentCharge(getContext(), account.getFundId(), repayment.getRepaymentId())
                .map(new Function<DataResult<UserCharge>, UserCharge>() {
                    @Override
                    public UserCharge apply(DataResult<UserCharge> result) throws Exception {
                        if (!result.isPresent()) {
                            throw new NoDataException();
                        }
                        return result.get();
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<UserCharge>() {
                    @Override
                    public void accept(UserCharge userCharge) throws Exception {
                        Intent intent = CreditRefundActivity.newIntent(getContext(), null, account, userCharge.getChargeId());
                        startActivity(intent);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // No repayment charge was found: nothing opens.
                    }
                });

    }


    /**
     * Builds one RefundGroup per month from getCreditMonthStatistics, using blocking repayment
     * lookups inside the stream. Months without repayments emit a null group and are dropped in
     * onNext.
     */
    private void loadData() {
        final Context context = getContext();
        final String userId = JZApp.getCurrentUserId();
        dataProvider.getStatisticsService()
                .getCreditMonthStatistics(context, creditExtra, null, isCreditAccount())
                .toObservable()
                .flatMap(new Function<List<MonthTotalData>, ObservableSource<MonthTotalData>>() {
                    @Override
                    public ObservableSource<MonthTotalData> apply(List<MonthTotalData> list) throws Exception {
                        // Flattens the month list so each MonthTotalData flows through the next
                        // step as its own emission.
                        return Observable.fromIterable(list);
                    }
                })
                .flatMap(new Function<MonthTotalData, ObservableSource<Pair<RefundGroup, List<CreditRepayment>>>>() {
                    @Override
                    public ObservableSource<Pair<RefundGroup, List<CreditRepayment>>> apply(MonthTotalData data) throws Exception {
                        final Date date = DateUtils.parseDate(data.getMonth(), "yyyy-MM");
                        // If a month repayment exists, its amount is taken out of the month's
                        // income before the refund amount is derived below.
                        CreditRepayment monthRepayment = dataProvider.getCreditRepaymentService().getMonthRepayment(context, userId, account.getFundId(), date).blockingGet().orNull();
                        if (monthRepayment != null) {
                            data.income -= monthRepayment.getRepaymentMoney();
                        }
                        //还款流水
                        final List<CreditRepayment> repaymentList = dataProvider.getCreditRepaymentService().getMonthRepayments(context, userId, account.getFundId(), date).blockingGet();

                        // The amount owed for the month is the absolute gap between expense and
                        // income. For example, expense 500 and income 100 give 400.
                        double refund = Math.abs(data.expense - data.income);
                        double sumRepayment = 0;
                        RefundGroup group = null;
                        // The state is overwritten on every iteration, so only the last repayment
                        // and the full running sum decide it. Example with refund 400 and
                        // repayments of 150 then 300, all billed: after 150 the state is partially
                        // repaid; after 450 (≥ 400) it is fully repaid. If the last repayment's
                        // month is not yet billed, the not-yet-billed label wins either way.
                        if (repaymentList.size() > 0) {
                            group = new RefundGroup();
                            for (CreditRepayment repayment : repaymentList) {
                                sumRepayment += repayment.getRepaymentMoney();
                                if (sumRepayment < refund) {
                                    if (!isBilled(repayment.getRepaymentMonth())) {
                                        group.setState("未出账单");
                                    } else {
                                        group.setState("部分还款");
                                    }
                                } else {
                                    if (!isBilled(repayment.getRepaymentMonth())) {
                                        group.setState("未出账单");
                                    } else {
                                        group.setState("全部还清");
                                    }
                                }
                            }
                            // A repayment is kept only when the month has exactly one. A null
                            // value marks the group as expandable for the click listener,
                            // getChildrenCount and getGroupView.
                            group.setRepayment(repaymentList.size() == 1 ? repaymentList.get(0) : null);
                            // This Date becomes the HashMap key in onNext, and every adapter
                            // lookup uses group.month, so the key and the lookup always match.
                            group.setMonth(DateUtils.toDate(data.getMonth()));
                            group.setCount(repaymentList.size());
                            group.setMoney(sumRepayment);

                            // Reverses the order returned by getMonthRepayments. Children are
                            // rendered in this reversed order.
                            Collections.reverse(repaymentList);
                        }
                        // group is still null when repaymentList is empty; onNext skips such
                        // pairs.
                        return Observable.just(Pair.create(group, repaymentList));
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Observer<Pair<RefundGroup, List<CreditRepayment>>>() {

                    // These accumulators are filled per emission and handed to the adapter only in
                    // onComplete. An error ends the stream before that, so the list keeps what it
                    // showed before.
                    List<RefundGroup> groups = new ArrayList<>();
                    Map<Date, List<CreditRepayment>> repaymentsByMonth = new HashMap<Date, List<CreditRepayment>>();

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Pair<RefundGroup, List<CreditRepayment>> pair) {
                        if (pair.first != null) {
                            groups.add(pair.first);
                            repaymentsByMonth.put(pair.first.month, pair.second);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("读取数据失败");
                        logger.d("getCreditMonthStatistics failed->", e);
                    }

                    @Override
                    public void onComplete() {
                        // With no groups, the empty hint replaces the list. setData would also
                        // ignore an empty list.
                        if (groups.isEmpty()) {
                            findViewById(R.id.empty_hint).setVisibility(View.VISIBLE);
                            findViewById(R.id.refund_list).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.empty_hint).setVisibility(View.GONE);
                            findViewById(R.id.refund_list).setVisibility(View.VISIBLE);
                            adapter.setData(groups, repaymentsByMonth);
                        }
                    }
                });
    }


    /**
     * Compares the parent fund's id with the string "3". isBilled repeats the same test.
     */
    private boolean isCreditAccount() {
        return account.getParent().getFundId().equals("3");
    }

    /**
     * Puts the bill day into the month of the given date and then moves it back one day, except
     * for a "3" parent whose getBillDateInBill is non-zero. A month counts as billed when today's
     * midnight is strictly after that point. Example with bill day 10: the threshold is the 9th,
     * so billing starts on the 10th. Without the shift, the threshold is the 10th, and billing
     * starts on the 11th.
     */
    private boolean isBilled(Date month) {
        Calendar today = Calendar.getInstance();
        DateUtils.clearTime(today);

        Calendar billDate = Calendar.getInstance();
        DateUtils.clearTime(billDate);
        billDate.setTime(month);
        billDate.set(Calendar.DATE, creditExtra.getBillDate());
        if (account.getParent().getFundId().equals("3")) {
            if (creditExtra.getBillDateInBill() == 0) {
                billDate.add(Calendar.DATE, -1);
            }
        } else {
            billDate.add(Calendar.DATE, -1);
        }
        return today.after(billDate);
    }

    static class RefundListAdapter extends BaseExpandableListAdapter {

        /**
         * Group ids are position × ID_STEP; child ids add childPosition + 1 so the first child
         * never equals its group's id. For example, group 2, child 0 gives 2000001.
         */
        public static final int ID_STEP = 1000000;

        private List<RefundGroup> groups;
        private Map<Date, List<CreditRepayment>> childrenByMonth;
        private CreditRefundListActivity activity;

        public RefundListAdapter(CreditRefundListActivity activity) {
            this.groups = new ArrayList<>();
            this.childrenByMonth = new HashMap<>();
            this.activity = activity;
        }

        /**
         * Null or empty input is ignored and the previous rows stay. Otherwise both collections
         * are replaced in place and the list is notified.
         */
        public void setData(List<RefundGroup> groupList, Map<Date, List<CreditRepayment>> repaymentMap) {
            if (groupList == null || groupList.isEmpty()) {
                return;
            }
            this.groups.clear();
            this.childrenByMonth.clear();
            this.groups.addAll(groupList);
            this.childrenByMonth.putAll(repaymentMap);
            notifyDataSetChanged();
        }

        /**
         * Returns the live list, not a copy, so the click listeners see exactly what is rendered.
         */
        public List<RefundGroup> getGroups() {
            return groups;
        }


        public Map<Date, List<CreditRepayment>> getChildrenMap() {
            return childrenByMonth;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A one-repayment group reports no children, so it never expands; its click opens the
            // repayment instead.
            int count = groups.get(groupPosition).count;
            return count == 1 ? 0 : count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            RefundGroup group = groups.get(groupPosition);
            List<CreditRepayment> repayments = childrenByMonth.get(group.month);
            return repayments.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition * ID_STEP;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition * ID_STEP + childPosition + 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.view_refund_list_group, parent, false);
            }
            RefundGroup group = groups.get(groupPosition);

            JZImageView billState = (JZImageView) convertView.findViewById(R.id.bill_state);
            TextView billMonth = (TextView) convertView.findViewById(R.id.bill_month);
            TextView countMemo = (TextView) convertView.findViewById(R.id.bill_count_memo);
            TextView money = (TextView) convertView.findViewById(R.id.bill_money);
            TextView refundDate = (TextView) convertView.findViewById(R.id.bill_date);
            LinearLayout moneyDateLayout = (LinearLayout) convertView.findViewById(R.id.money_date_layout);
            JZImageView rightArrow = (JZImageView) convertView.findViewById(R.id.expand_arrow);
            View bottomLine = convertView.findViewById(R.id.bottom_line);

            // Only the not-yet-billed and partially-repaid labels have their own icons; any other
            // state gets the fully-repaid icon.
            String state = group.state;
            if (state.equals("未出账单")) {
                billState.setImageState(new JZImageView.StateBuilder().imageName("ic_bill_not_expire")
                        .tintColor(DisplayUtils.getSkinColor(activity, R.color.skin_color_text_primary)));
            } else if (state.equals("部分还款")) {
                billState.setImageState(new JZImageView.StateBuilder().imageName("ic_bill_part_refund")
                        .tintColor(DisplayUtils.getSkinColor(activity, R.color.skin_color_text_third)));
            } else {
                billState.setImageState(new JZImageView.StateBuilder().imageName("ic_bill_all_refund")
                        .tintColor(DisplayUtils.getSkinColor(activity, R.color.skin_color_text_second)));
            }

            String month = DateUtils.formatDate(group.month, "yyyy年MM月");
            billMonth.setText(state.equals("未出账单") ? month + "未出账单" : month + "已出账单");

            // collapse is true for multi-repayment groups. These show the record count, the arrow
            // and a 36dp right margin that leaves room for the arrow. Single-repayment groups show
            // the memo, the date and a bottom line with a 14dp margin. Both branches reset every
            // view because convertView is recycled.
            boolean collapse = group.repayment == null;
            countMemo.setText(collapse ? String.format("%s条记录", group.count) : group.repayment.getMemo());
            countMemo.setVisibility(collapse || !TextUtils.isEmpty(group.repayment.getMemo()) ? View.VISIBLE : View.GONE);

            money.setText(DisplayUtils.formatMoney(group.money));


            if (collapse) {
                refundDate.setVisibility(View.GONE);
                rightArrow.setVisibility(View.VISIBLE);
                bottomLine.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moneyDateLayout.getLayoutParams();
                lp.rightMargin = DisplayUtils.dip2px(activity, 36f);
                moneyDateLayout.setLayoutParams(lp);
            } else {
                refundDate.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.GONE);
                bottomLine.setVisibility(View.VISIBLE);
                // A fully repaid month gets the paid-off date label; other states get the
                // repayment date label. Both use the single repayment's apply date.
                refundDate.setText(String.format(state.equals("全部还清") ? "还清日期： %s" : "还款日期： %s",
                        DateUtils.toDateString(group.repayment.getApplyDate())));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moneyDateLayout.getLayoutParams();
                lp.rightMargin = DisplayUtils.dip2px(activity, 14f);
                moneyDateLayout.setLayoutParams(lp);
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.view_refund_list_child, parent, false);
            }
            RefundGroup group = groups.get(groupPosition);
            List<CreditRepayment> repayments = childrenByMonth.get(group.month);
            CreditRepayment repayment = repayments.get(childPosition);

            TextView date = (TextView) convertView.findViewById(R.id.bill_date);
            TextView money = (TextView) convertView.findViewById(R.id.bill_money);
            TextView memo = (TextView) convertView.findViewById(R.id.bill_memo);

            ImageView lineTop = (ImageView) convertView.findViewById(R.id.line_top);
            ImageView lineBottom = (ImageView) convertView.findViewById(R.id.line_bottom);

            date.setText(DateUtils.toDateString(repayment.getApplyDate()));
            money.setText(DisplayUtils.formatMoney(repayment.getRepaymentMoney()));
            memo.setText(repayment.getMemo());
            memo.setVisibility(TextUtils.isEmpty(repayment.getMemo()) ? View.GONE : View.VISIBLE);

            // The first child hides its top connector and the last hides its bottom; middle rows
            // show both. Children exist only for groups of two or more, so the first and last rows
            // always differ.
            if (childPosition == 0) {
                lineTop.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
                lineBottom.setBackgroundColor(DisplayUtils.getSkinColor(activity, R.color.skin_color_text_second));
            } else if (childPosition == repayments.size() - 1) {
                lineTop.setBackgroundColor(DisplayUtils.getSkinColor(activity, R.color.skin_color_text_second));
                lineBottom.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
            } else {
                lineTop.setBackgroundColor(DisplayUtils.getSkinColor(activity, R.color.skin_color_text_second));
                lineBottom.setBackgroundColor(DisplayUtils.getSkinColor(activity, R.color.skin_color_text_second));
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable, otherwise onChildClick in initViews would never fire.
            return true;
        }

    }

    /**
     * One month row. loadData sets every field, and repayment is non-null only when count is 1.
     */
    static class RefundGroup {
        String state;
        int count;
        double money;
        Date month;
        CreditRepayment repayment;

        void setRepayment(CreditRepayment repayment) {
            this.repayment = repayment;
        }

        void setState(String state) {
            this.state = state;
        }

        void setCount(int count) {
            this.count = count;
        }

        void setMoney(double money) {
            this.money = money;
        }

        void setMonth(Date month) {
            this.month = month;
        }
    }

}
