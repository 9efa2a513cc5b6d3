/*
 * Shows the user's fund accounts with net-asset, asset and debt totals, and lets the user switch
 * between all, debt and asset accounts, hide amounts, expand or collapse the list and pick
 * accounts in a popup. initView wires the clicks and the account adapter. refreshFundData then
 * loads the accounts, pushes the current user's UserExtra settings into the adapter and redraws
 * the header, and most events on the app bus repeat that reload. UserExtra is the shared state:
 * each setting change is written into it and saved through the user-extra service, and several
 * views update only after that save reports a changed row. createBillInfoFlowable works out a
 * credit account's bill period and, for the current bill, its expense and income.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import org.reactivestreams.Publisher;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountListAdapter;
import com.lormevio.accounting.adapter.FundSelectAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.service.DataProvider;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.BookChangedEvent;
import com.lormevio.accounting.event.BudgetChangedEvent;
import com.lormevio.accounting.event.CategoryChangedEvent;
import com.lormevio.accounting.event.SyncStateEvent;
import com.lormevio.accounting.event.TransactionChangedEvent;
import com.lormevio.accounting.event.TransferEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.event.ReloadEvent;
import com.lormevio.accounting.event.AccountChangedEvent2;
import com.lormevio.accounting.data.CreditBillInfo;
import com.lormevio.accounting.data.account.Account;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.utils.DataResult;
import com.lormevio.accounting.utils.PrefsUtils;
import com.lormevio.accounting.utils.DisplayUtils;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.utils.StatisticsUtils;
import com.lormevio.accounting.utils.ErrorLogger;
import com.lormevio.accounting.ui.CardBackgroundDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.JZLinearLayoutManager;
import com.lormevio.accounting.ui.RoundRectDrawable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FundFragment extends BaseStateFragment implements View.OnClickListener {

	/**
	 * Whether amounts are shown. It is copied from UserExtra in initView, flipped only by the
	 * money_on_off click, and read by the adapter label and by refreshMoneyDisplay.
	 */
	private boolean isEyeOn;
	/**
	 * Root view from initView. It is null until then, which is why the event consumer and
	 * setupCardView return early on it.
	 */
	private View mView;
	/**
	 * Card background, built once by setupCardView and kept across resumes so the highlight set by
	 * updateTabSelection survives; updateTabSelection checks it for null.
	 */
	private CardBackgroundDrawable background;
	private RecyclerView mAccountList;
	private AccountListAdapter mAccountAdapter;
	/**
	 * Fund id of an account added through AccountChangedEvent2 type 0. refreshFundData scrolls to
	 * it once and then sets it back to null.
	 */
	private String pendingFundId;
	/**
	 * Last total reported by the adapter's onAccountSummary. refreshMoneyDisplay appends it to the
	 * expanded label when amounts are shown.
	 */
	private double netAssets;
	/**
	 * Used only to log a failed save in saveUserExtra.
	 */
	private final ErrorLogger logger = new ErrorLogger("FundFragment");

	@Override
	int getLayoutId() {
		return R.layout.fragment_fund;
	}

	@Override
	void initView(View view, @NonNull Bundle savedInstanceState) {
		// Stored first, because the event consumer, the reload consumers and every later view
		// lookup use mView.
		mView = view;
		ViewUtils.findView(view,R.id.btn_transform).setOnClickListener(this);
		ViewUtils.findView(view,R.id.money_on_off).setOnClickListener(this);//资金-隐藏金额按钮
		ViewUtils.findView(view,R.id.add_account).setOnClickListener(this);//资金-添加账户
		ViewUtils.findView(view,R.id.ll_debt).setOnClickListener(this);//资金-负债
		ViewUtils.findView(view,R.id.ll_means).setOnClickListener(this);//资金-资产
		ViewUtils.findView(view,R.id.rl_left_money).setOnClickListener(this);//资金-净资产
		ViewUtils.findView(view,R.id.btn_fund_state).setOnClickListener(this);//资金-收起按钮
		ViewUtils.findView(view,R.id.tv_fund_type).setOnClickListener(this);
		ViewUtils.findView(view,R.id.ic_arrow).setOnClickListener(this);
		ViewUtils.findView(view,R.id.iv_shuoming).setOnClickListener(this);
		mAccountList = (RecyclerView) view.findViewById(R.id.account_list);
		mAccountList.setLayoutManager(new JZLinearLayoutManager(getContext(),RecyclerView.VERTICAL,false));
		final TextView fundType= (TextView) ViewUtils.findView(mView, R.id.tv_fund_type);
		// The adapter reports account count and total through this callback each time it
		// summarises. The label text depends on the expand state and, when expanded, on isEyeOn.
		mAccountAdapter = new AccountListAdapter(mAccountList, new AccountListAdapter.AccountListListener() {
			@Override
			public void onAccountSummary(boolean isExpend, int fundShow, double money, int accountSize) {
				// Kept even when collapsed or hidden, so refreshMoneyDisplay can show it later
				// without waiting for another summary.
				netAssets=money;
				if (isExpend) {
					// Example: 3 accounts with amounts shown gives "3个账户: " plus a space and the
					// formatted money. refreshMoneyDisplay later cuts such a label at its colon.
					if (isEyeOn) {
						fundType.setText(accountSize + "个账户: " + " " + DisplayUtils.formatMoney(money));
					} else {
						fundType.setText(accountSize + "个账户");
					}
				} else {
					// fundShow uses the same indexes as updateTabSelection: 0 is all, 1 is debt,
					// anything else is assets. Collapsed labels end in ")", and
					// refreshMoneyDisplay relies on that to leave them unchanged.
					if (fundShow == 0) {
						fundType.setText("全部账户" + "(" + accountSize + ")");
					} else if (fundShow == 1) {
						fundType.setText("负债账户" + "(" + accountSize + ")");
					} else {
						fundType.setText("资产账户" + "(" + accountSize + ")");
					}
				}
			}

			@Override
			public void onAllTabSelected() {
				// Goes through updateTabSelection, so the switch back to all accounts is also
				// saved into UserExtra.
				updateTabSelection(0);//切换到"全部账户"
			}
		});
		mAccountList.setAdapter(mAccountAdapter);
		mAccountList.setHasFixedSize(true);
		setupCardView();

		User user = JZApp.getCurrentUser();
		UserExtra userExtra = user.getUserExtra();
		//设置隐藏金额按钮
		isEyeOn = userExtra.isFundEyeOpen();
		mAccountAdapter.setEyeOpen(isEyeOn);
		// Loads the data first and then listens for changes. Both subscriptions are registered
		// through addDisposable.
		refreshFundData();
		subscribeEvents();
	}

	private void setupCardView() {
		// This also runs on every resume, so the existing background is reused with the highlight
		// that updateTabSelection gave it.
		if (mView == null) return;

		final View llCard = ViewUtils.findView(mView, R.id.ll_card);
		int color = getContext().getResources().getColor(R.color.white);
		int radius = DisplayUtils.dip2px(getContext(),6);
		llCard.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		if (background == null) {
			background = new CardBackgroundDrawable(getContext(),color,radius,true);
			background.setHighlight(false, 0);
		}
		llCard.setBackgroundDrawable(background);

		//顶栏适配
		final View child= ViewUtils.findView(mView,R.id.fund_title);
		final View  toolbar=ViewUtils.findView(mView,R.id.toolbar);
		// With a transparent status bar the title and toolbar get its height as top padding;
		// otherwise they get zero. The zero branch undoes padding left from an earlier call, since
		// this runs on each resume. Posting runs the change later from the view's message queue.
		if(((BaseActivity)getActivity()).isStatusBarTransparent()){
			child.post(new Runnable() {
				@Override
				public void run() {
					child.setPadding(0, DisplayUtils.getStatusBarHeight(getContext()),0,0);
					toolbar.setPadding(0, DisplayUtils.getStatusBarHeight(getContext()),0,0);
				}
			});

		}else{
			child.post(new Runnable() {
				@Override
				public void run() {
					child.setPadding(0,0,0,0);
					toolbar.setPadding(0,  0,0,0);
				}
			});
		}
	}

	private void subscribeEvents(){
		// Every object on the app event bus arrives here. Most event types trigger a full reload,
		// and a SyncStateEvent triggers one only when its sync succeeded. ReloadEvent and unlisted
		// types do nothing.
		addDisposable(JZApp.getEBus().toFlowable().subscribe(new Consumer<Object>() {
			@Override
			public void accept(Object obj) {
				if (mView == null) return;
				if(obj instanceof  AccountChangedEvent2){
					AccountChangedEvent2 event = (AccountChangedEvent2) obj;
					// Type 0 marks a newly added account. Its id is kept for scrolling and
					// appended to the ids the adapter shows by default, and UserExtra is saved
					// only when appendFundId returns true.
					if(event.type == 0){
						pendingFundId = event.fundAccount.getFundId();
						//添加自动展示的账户
						UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
						if(userExtra.appendFundId(pendingFundId)){
							saveUserExtra(userExtra);
						}
					}
					// Runs for every AccountChangedEvent2 type, not only additions.
					refreshFundData();
				}else if(obj instanceof BookChangedEvent || obj instanceof UserChangedEvent){
					refreshFundData();
				}else if(obj instanceof SyncStateEvent){
					SyncStateEvent event = (SyncStateEvent) obj;
					if(event.success) refreshFundData();
				}else if(obj instanceof AccountChangedEvent){
					refreshFundData();
				}else if(obj instanceof TransactionChangedEvent){
					refreshFundData();
				}else if(obj instanceof ReloadEvent){
					// 无需刷新
				}else if(obj instanceof CategoryChangedEvent){
					refreshFundData();
				}else if(obj instanceof TransferEvent){
					refreshFundData();
				}else if(obj instanceof BudgetChangedEvent){
					refreshFundData();
				}
			}
		}));
	}

	@Override
	protected void onFragmentResume() {
		super.onFragmentResume();
		// Runs the card setup again on resume. That setup reuses the existing background and
		// recomputes the top padding from the current status bar state.
		if(mView!=null)
			setupCardView();
	}

	/**
	 * Loads all fund accounts of the current user. The consumer gives the adapter the expand
	 * state, fundShow and default ids before setAccounts, so the list is built with the current
	 * settings; it then starts the credit-bill load and redraws the totals.
	 */
	private void refreshFundData(){
		User user = JZApp.getCurrentUser();
		addDisposable(DataProvider.getInstance().getFundAccountService().getFundAccounts(getContext().getApplicationContext(),user.getUserId())
				.compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<Account>>() {
			@Override
			public void accept(List<Account> accounts) throws Exception {
				UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
				boolean fundState = userExtra.isFundExpend();//展开 or 未展开
				ImageView btnFundState= (ImageView) ViewUtils.findView(mView,R.id.btn_fund_state);
				// The state button shows open or closed to match the saved expand flag.
				if(fundState) {
					btnFundState.setImageResource(R.drawable.ic_fund_state_open);
				}else {
					btnFundState.setImageResource(R.drawable.ic_fund_state_close);
				}
				mAccountAdapter.setFundExpend(fundState);
				mAccountAdapter.setFundShow(userExtra.getFundShow());//设置类型fundShow
				mAccountAdapter.setFundIds(userExtra.getFundIds());//设置账户ids(默认显示的)

				//根据类型设置切换结果
				updateTabSelection(userExtra.getFundShow());
				mAccountAdapter.setAccounts(accounts,false);
				// Bill rows arrive later from their own stream and are added to the adapter one at
				// a time.
				loadCreditBills(accounts);
				// Totals are summed from the adapter's displayed accounts, so this call comes
				// after setAccounts.
				refreshMoneyDisplay();

				//把新添加的账户置于可视区域
				if(!TextUtils.isEmpty(pendingFundId)){
					// Scrolls once to the account added through AccountChangedEvent2. The id is
					// cleared so later refreshes do not scroll again. The position is the row among
					// the shown accounts; when none matches, it ends equal to their count.
					List<Account> shown = mAccountAdapter.getDisplayAccounts();
					// Example: with shown fund ids a, b, c and pendingFundId b, the loop stops at
					// 1. An id not in the list leaves it at 3.
					int position = 0;
					for (int size = shown.size(); position < size; position++){
						Account account = shown.get(position);
						if(pendingFundId.equals(account.getFundId())) {
							break;
						}
					}
					pendingFundId = null;
					mAccountList.getLayoutManager().scrollToPosition(position);
				}
			}
		}));
	}

	/**
	 * 加载信用卡账单信息
	 */
	private void loadCreditBills(List<Account> accounts){
		// Only accounts with type id "3" or "16" are looked up. Each one's CreditExtra is fetched
		// by fund id and turned into one CreditBillInfo, with stats for current bills. A result
		// with null data yields no bill, and because flatMap merges the inner streams, bills may
		// reach the adapter in a different order than the accounts. A null list loads nothing.
		if(accounts == null) return;
		addDisposable(Flowable.fromIterable(accounts)
				.filter(new Predicate<Account>() {
					@Override
					public boolean test(Account account) throws Exception {
						String type =account.getTypeId();
						return "3".equals(type) || "16".equals(type);
					}
				})
				.flatMap(new Function<Account, Publisher<DataResult<CreditExtra>>>() {
					@Override
					public Publisher<DataResult<CreditExtra>> apply(Account account) throws Exception {
						return DataProvider.getInstance().getCreditExtraService()
								.getCreditByFundId(getContext(),account.getFundId())
								.toFlowable();
					}
				})
				.flatMap(new Function<DataResult<CreditExtra>, Publisher<CreditBillInfo>>() {
					@Override
					public Publisher<CreditBillInfo> apply(DataResult<CreditExtra> extraResult) throws Exception {
						// The context is read as each result arrives. createBillInfoFlowable
						// switches to the application context for the stats query.
						Context context = getContext();
						return createBillInfoFlowable(context,extraResult.getData(),true);
					}
				})
				.compose(JZApp.workerFThreadChange())
				.subscribe(new Consumer<CreditBillInfo>() {
					@Override
					public void accept(CreditBillInfo info) throws Exception {
						mAccountAdapter.addCreditBill(info);
					}
				}));
	}

	/**
	 * Emits one CreditBillInfo and completes, or completes with nothing when extra is null. All
	 * the work runs inside subscribe on the subscribing thread, including a blocking statistics
	 * query when loadStat is set and the bill is current. Bill and due dates are days of the month
	 * clamped to the month's length; for example, a bill date of 31 becomes 30 in April.
	 */
	public static Flowable<CreditBillInfo> createBillInfoFlowable(Context context,final CreditExtra extra,final boolean loadStat){
		if(extra == null){
			return Flowable.empty();
		}
		final Context ctx = context.getApplicationContext();
		return Flowable.create(new FlowableOnSubscribe<CreditBillInfo>() {
			@Override
			public void subscribe(FlowableEmitter<CreditBillInfo> e) throws Exception {
				// The calendar starts at the current moment, and only day, month and year are
				// changed below, so every computed date keeps the current time of day.
				CreditBillInfo info = new CreditBillInfo(extra);
				Calendar calendar = Calendar.getInstance();
				Date now = calendar.getTime();
				int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);//得到当前是一个月里的第几天
				int maxDayOfMonth;
				int billDate = extra.getBillDate();
				int paymentDueDate = extra.getPaymentDueDate();
				boolean isCurrentBill = false;
				Date billStart, billEnd;
				int currentMonth;
				// Example with bill date 20 and due date 5. On the 3rd the bill month is last
				// month, billEnd is the 5th and billStart the 20th of this month, and the bill is
				// current. On the 10th the bill month is this month, billStart is this month's
				// 20th and billEnd next month's 5th, and the bill is not current. On the 25th the
				// bill month is this month, billEnd and billStart are next month's 5th and 20th,
				// and the bill is current.
				if (paymentDueDate < billDate) {//到期还款日小于账单日，说明到期还款日在下个月
					if (dayOfMonth < paymentDueDate) {
						calendar.add(Calendar.MONTH, -1);//把日期设置为上个月
						currentMonth = calendar.get(Calendar.MONTH);//获取上个月是多少月
						calendar.add(Calendar.MONTH, 1);//把日期设置为当前月
						//如果日期在当月大于最大天数，就按最大天数算
						calendar.set(Calendar.DAY_OF_MONTH,Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), paymentDueDate));
						billEnd = calendar.getTime();
						calendar.set(Calendar.DAY_OF_MONTH, Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), billDate));
						billStart = calendar.getTime();
						isCurrentBill = true;
					} else if (dayOfMonth < billDate) {
						currentMonth = calendar.get(Calendar.MONTH);
						calendar.set(Calendar.DAY_OF_MONTH,Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), billDate));
						billStart = calendar.getTime();
						calendar.add(Calendar.MONTH, 1);
						calendar.set(Calendar.DAY_OF_MONTH,Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), paymentDueDate));
						billEnd = calendar.getTime();
					} else {
						currentMonth = calendar.get(Calendar.MONTH);
						calendar.add(Calendar.MONTH, 1);//把日期设置为下个月
						calendar.set(Calendar.DAY_OF_MONTH,Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), paymentDueDate));
						billEnd = calendar.getTime();
						calendar.set(Calendar.DAY_OF_MONTH, Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), billDate));
						billStart = calendar.getTime();
						isCurrentBill = true;
					}
				} else if (dayOfMonth < billDate) {
					currentMonth = calendar.get(Calendar.MONTH);
					maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
					calendar.set(Calendar.DAY_OF_MONTH,Math.min(maxDayOfMonth, paymentDueDate));
					billEnd = calendar.getTime();
					calendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDayOfMonth, billDate));
					billStart = calendar.getTime();
				} else if (dayOfMonth > paymentDueDate){
					calendar.add(Calendar.MONTH, 1);//把日期设置为下个月
					// The maximum is read after the month moves, so clamping uses next month's
					// length.
					maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
					calendar.set(Calendar.DAY_OF_MONTH,Math.min(maxDayOfMonth, paymentDueDate));
					currentMonth = calendar.get(Calendar.MONTH);
					billEnd = calendar.getTime();
					calendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDayOfMonth, billDate));
					billStart = calendar.getTime();
				} else {
					maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
					currentMonth = calendar.get(Calendar.MONTH);
					calendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDayOfMonth, paymentDueDate));
					billEnd = calendar.getTime();
					// The day is clamped to this month's length before the month moves, and
					// Calendar.add clamps again. For example, bill day 31 in March gives April 30.
					calendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDayOfMonth, billDate));
					calendar.add(Calendar.MONTH,1);//移到下个月的账单日
					billStart = calendar.getTime();
					isCurrentBill = true;
				}
				info.setMonth(currentMonth + 1);//Calendar.MONTH是从0开始的
				info.setDueDays(DateUtils.daysBetween(billEnd,now));
				info.setBillDays(DateUtils.daysBetween(billStart, now));
				info.setCurrentBill(isCurrentBill);
				// Stats cover the current bill's period, from the bill date in currentMonth to the
				// due date, moved one month later when the due date comes before the bill date.
				// Example: bill date 20, due date 5 and bill month March give a start of March 20
				// and an end of April 5.
				if(loadStat && isCurrentBill) {
					calendar = Calendar.getInstance();
					// Day 1 keeps set() below from rolling into the next month. currentMonth is
					// after this month only when it is last December.
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					// Example: in January, a bill month of December (11) is greater than 0, so the
					// year moves back and the period is last December's.
					if (currentMonth > calendar.get(Calendar.MONTH)) calendar.add(Calendar.YEAR, -1);
					calendar.set(Calendar.MONTH,currentMonth);
					maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
					calendar.set(Calendar.DAY_OF_MONTH,Math.min(maxDayOfMonth, extra.getBillDate()));
					Date start = calendar.getTime();
					calendar.set(Calendar.DAY_OF_MONTH,Math.min(maxDayOfMonth, paymentDueDate));
					if(paymentDueDate < billDate) {
						calendar.add(Calendar.MONTH, 1);
					}
					Date end = calendar.getTime();

					// blockingGet waits on the subscribing thread for the query. Index 0 is stored
					// as expense and index 1 as income.
					double[] stats = DataProvider.getInstance().getFundAccountService().getFundStatistics(ctx,extra.getFundAccount().getFundId(),start,end)
							.blockingGet();
					info.setExpense(stats[0]);
					info.setIncome(stats[1]);
				}
				e.onNext(info);
				e.onComplete();
			}
		},BackpressureStrategy.BUFFER);
	}

	/**
	 * Tab clicks use the fundShow indexes: debt is 1, assets 2, and net assets 0 for all accounts.
	 * Each tab goes through updateTabSelection, which saves the choice.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.btn_transform:
				StatisticsUtils.onEvent(getContext(),"fund_transform","资金-转账");
				intent = new Intent(getContext(), AddFundTransferActivity.class);
				startActivity(intent);
				break;
			case R.id.money_on_off://资金-隐藏金额按钮
				// The new flag is saved into UserExtra and handed to the adapter at once. The
				// header totals and eye icon are redrawn by saveUserExtra only after the save
				// reports a changed row.
				isEyeOn = !isEyeOn;
				User user = JZApp.getCurrentUser();
				UserExtra userExtra = user.getUserExtra();
				userExtra.setFundEyeOpen(isEyeOn);
				saveUserExtra(userExtra);
				mAccountAdapter.setEyeOpen(isEyeOn);
				break;
			case R.id.add_account://资金-添加账户
				intent = new Intent(getContext(), FundAccountTypeActivity.class);
				startActivity(intent);
				StatisticsUtils.onEvent(JZApp.getAppContext(),"add_fund_account","添加账户");
				break;
			case R.id.ll_debt://资金-负债
				updateTabSelection(1);
				StatisticsUtils.onEvent(JZApp.getAppContext(),"finance_fuzhai","负债");
				break;
			case R.id.ll_means://资金-资产
				updateTabSelection(2);
				StatisticsUtils.onEvent(JZApp.getAppContext(),"finance_assets","资产");
				break;
			case R.id.rl_left_money://资金-净资产
				updateTabSelection(0);
				StatisticsUtils.onEvent(JZApp.getAppContext(),"finance_all_assets_desc","净资产--说明");
				break;
			case R.id.btn_fund_state://资金-收起按钮
				toggleFundExpend();
				StatisticsUtils.onEvent(JZApp.getAppContext(),"finance_open_or_close","资金收起-展开按钮");
				break;
			// Both the label and its arrow open the account picker.
			case R.id.tv_fund_type:
			case R.id.ic_arrow:
				showFundSelectWindow();
				break;
			case R.id.iv_shuoming:
				showNetAssetsTip();
				StatisticsUtils.onEvent(JZApp.getAppContext(),"finance_all_assets_desc","净资产--说明");
				break;
			default:
				break;
		}
	}

	/**
	 * Shows a one-line formula tip in a popup 10 pixels below the info icon. It is focusable and
	 * outside-touchable with a background set, so a tap outside closes it.
	 */
	private void showNetAssetsTip(){
		Context context=getContext();
		TextView textView=new TextView(context);
		textView.setTextColor(ContextCompat.getColor(context,R.color.white));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
		int xPadding=DisplayUtils.dip2px(context,12f);
		int padding=DisplayUtils.dip2px(context,3f);
		int bottomPadding=DisplayUtils.dip2px(context,8f);
		textView.setText("净资产=资产总额-负债总额");
		textView.setPadding(xPadding,padding,xPadding,bottomPadding);
		textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final PopupWindow popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int corner=DisplayUtils.dip2px(context,10f);
		popupWindow.setBackgroundDrawable(createRoundBackground(corner));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		View anchorView = ViewUtils.findView(mView, R.id.iv_shuoming);
		popupWindow.showAsDropDown(anchorView, 0, 10);
	}

	/**
	 * Converts the dp sizes to pixels, so shadow and corners keep their size across screen
	 * densities.
	 */
	private RoundRectDrawable createRoundBackground(int radius){
		Context context = getContext();
		int shadowSpace = DisplayUtils.dip2px(context,4);
		int bgColor = ContextCompat.getColor(context,R.color.color_first_record_hint_bg);
		int shadowSize = DisplayUtils.dip2px(getContext(),6);
		return new RoundRectDrawable(shadowSpace,bgColor,radius,shadowSize,0,0);
	}

	/**
	 * 更新顶部负债/资产的选中状态。
	 *
	 */
	private void updateTabSelection(int index){
		// All four labels go back to their default colours first, so only the chosen tab keeps the
		// selected colour. Index 1 highlights debt and 2 highlights assets; any other value, 0
		// included, clears the highlight. The drawable's second argument is 0 for debt and 1 for
		// assets, not the tab index.
		TextView debt_money = (TextView) ViewUtils.findView(mView, R.id.tv_debt_money);
		TextView name_debt = (TextView) ViewUtils.findView(mView, R.id.name_debt);

		TextView means_money = (TextView) ViewUtils.findView(mView, R.id.tv_means_money);
		TextView name_means = (TextView) ViewUtils.findView(mView, R.id.name_means);

		final int amountColor = ContextCompat.getColor(getContext(), R.color.text_primary);//金额颜色
		final int titleColor = ContextCompat.getColor(getContext(), R.color.text_second);//标题颜色
		final int selectedColor = ContextCompat.getColor(getContext(), R.color.text_third);//点击之后颜色（负债显示，资产显示）

		debt_money.setTextColor(amountColor);
		name_debt.setTextColor(titleColor);
		means_money.setTextColor(amountColor);
		name_means.setTextColor(titleColor);

		if (index == 1) {//负债选中
			if (background != null) {//负债
				background.setHighlight(true, 0);
			}
			debt_money.setTextColor(selectedColor);
			name_debt.setTextColor(selectedColor);
		} else if (index == 2) {//资产
			if (background != null) {
				background.setHighlight(true, 1);
			}
			means_money.setTextColor(selectedColor);
			name_means.setTextColor(selectedColor);
		} else {
			if (background != null) {
				background.setHighlight(false, 0);
			}
		}
		// fundShow is written to UserExtra and saved. The adapter filter changes only when the
		// save reports more than zero rows, so the colours can change before the list does.
		User user = JZApp.getCurrentUser();
		final UserExtra userExtra = user.getUserExtra();
		userExtra.setFundShow(index);
		DataProvider.getInstance().getUserExtraService().updateUserExtra(getContext(),userExtra)
				.compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
			@Override
			public void accept(Integer result) throws Exception {
				if(result > 0) {
					mAccountAdapter.setFundShow(userExtra.getFundShow());
					mAccountAdapter.refresh(false);
				}
			}
		});
	}

	/**
	 * 切换收起展开状态按钮
	 */
	private void toggleFundExpend(){
		// The flag is flipped in memory before the save. The adapter and the state button change
		// only when the save reports a changed row, and refreshFundData later reads the flag from
		// the same UserExtra.
		final User user = JZApp.getCurrentUser();
		final UserExtra userExtra = user.getUserExtra();
		userExtra.setFundExpend(!userExtra.isFundExpend());
		DataProvider.getInstance().getUserExtraService().updateUserExtra(getContext(), userExtra)
				.compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
			@Override
			public void accept(Integer result) throws Exception {
				if(result > 0) {
					mAccountAdapter.changeFundExpend(userExtra.isFundExpend());
					ImageView btnFundState = (ImageView)
							ViewUtils.findView(mView,R.id.btn_fund_state);
					if(userExtra.isFundExpend()) {
						btnFundState.setImageResource(R.drawable.ic_fund_state_open);
					} else {
						btnFundState.setImageResource(R.drawable.ic_fund_state_close);
					}
				}
			}
		});
	}

	/**
	 * Changes the whole activity window's alpha and adds the dim-behind flag. showFundSelectWindow
	 * calls it with 0.40 when the picker opens and 1 when it closes; this method does not clear
	 * the flag.
	 */
	public void setWindowAlpha(float alpha) {
		Window window = getActivity().getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = alpha;
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setAttributes(lp);
	}

	/**
	 * 弹出资金账户选择的界面
	 */
	private void showFundSelectWindow() {
		// Opens a 260 by 295 dp account picker below the type label, with the activity dimmed and
		// the arrow turned half a turn. Ticks change only the picker's own selection. The adapter
		// takes that selection over with applySelection when the popup is dismissed, and the
		// totals are then redrawn from the new displayed accounts.
		StatisticsUtils.onEvent(getContext(),"fund_statistics","资金-统计资金");
		LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View  fundSelectView =inflater.inflate(R.layout.view_fund_sel_window,null);
		final ListView fundList= (ListView) fundSelectView.findViewById(R.id.fund_list);
		final LinearLayout selAll= (LinearLayout) fundSelectView.findViewById(R.id.sel_all);
		final ImageView icSelAll= (ImageView) fundSelectView.findViewById(R.id.ic_sel_all);
		final int corner=  DisplayUtils.dip2px(getContext(),37);
		final int shadowSize=  DisplayUtils.dip2px(getContext(),10);
		fundSelectView.setBackgroundDrawable(new RoundRectDrawable(getContext(),corner,shadowSize));
		PopupWindow popupWindow=new PopupWindow(fundSelectView);
		popupWindow.setWidth(DisplayUtils.dip2px(getContext(),260));
		popupWindow.setHeight(DisplayUtils.dip2px(getContext(),295));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// The transparent ColorDrawable lets outside taps dismiss the popup, while the rounded
		// drawable on the content view draws the visible background.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View parent = ViewUtils.findView(mView, R.id.tv_fund_type);
		popupWindow.showAsDropDown(parent);
		//设置背景半透明
		setWindowAlpha(0.40f);
		final JZImageView arrowIcon = (JZImageView) ViewUtils.findView(mView, R.id.ic_arrow);
		arrowIcon.animate().rotation(180).setDuration(50).start();
		final FundSelectAdapter fundSelectAdapter =new FundSelectAdapter(getContext());
		fundList.setAdapter(fundSelectAdapter);
		// The picker lists all accounts the adapter holds, not only the displayed ones, and
		// initSelection sets the starting ticks.
		fundSelectAdapter.setItems(mAccountAdapter.getAccounts(),false);
		fundSelectAdapter.initSelection();
		// The select-all icon mirrors isAllSelected. It is set here and again after every toggle
		// below.
		if(fundSelectAdapter.isAllSelected()){
			icSelAll.setImageResource(R.drawable.ic_book_edit_sel);
		}else{
			icSelAll.setImageResource(R.drawable.ic_book_edit_nol);
		}
		selAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fundSelectAdapter.isAllSelected()){
					fundSelectAdapter.unselectAll();
					icSelAll.setImageResource(R.drawable.ic_book_edit_nol);
				}else {
					fundSelectAdapter.selectAll();//选中全部
					icSelAll.setImageResource(R.drawable.ic_book_edit_sel);
				}
			}
		});
		fundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a row flips that account between selected and unselected.
				Account account = fundSelectAdapter.getItems().get(position);
				if(account.isSelected()) {
					fundSelectAdapter.unselect(account);
				} else {
					fundSelectAdapter.select(account);
				}
				if(fundSelectAdapter.isAllSelected()){
					icSelAll.setImageResource(R.drawable.ic_book_edit_sel);
				}else {
					icSelAll.setImageResource(R.drawable.ic_book_edit_nol);
				}
			}
		});
		//设置监听器
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Dismissal collapses the app bar with animation, applies the selection, redraws
				// the totals and restores full window alpha. The arrow turns back after 50 ms, the
				// length of the opening rotation.
				AppBarLayout appBarLayout= (AppBarLayout) ViewUtils.findView(mView,R.id.app_bar);
				appBarLayout.setExpanded(false,true);//伸缩
				mAccountAdapter.applySelection();
				refreshMoneyDisplay();
				setWindowAlpha(1f);
				JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						arrowIcon.animate().rotation(0).setDuration(50).start();
					}
				}, 50);
				}
		});
	}

	/**
	 * Saves UserExtra through the user-extra service. A result above zero redraws the money
	 * display, and an error is only logged.
	 */
	private void saveUserExtra(UserExtra userExtra){
		DataProvider.getInstance().getUserExtraService().updateUserExtra(getContext(),userExtra)
				.compose(JZApp.workerSThreadChange())
				.subscribe(new Consumer<Integer>() {
					@Override
					public void accept(Integer result) throws Exception {
						if(result > 0) {
							refreshMoneyDisplay();
						}
					}
				},new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						logger.d("updateUserExtra failed->",throwable);
					}
				});
	}

	/**
	 * 刷新金额显示和按钮状态
	 */
	private void refreshMoneyDisplay(){
		ImageView imageView = (ImageView) ViewUtils.findView(mView,R.id.money_on_off);
		TextView net_assets = (TextView) mView.findViewById(R.id.head_money);
		TextView means_money = (TextView) mView.findViewById(R.id.tv_means_money);
		TextView debt_money = (TextView) mView.findViewById(R.id.tv_debt_money);
		final TextView fundType = (TextView) ViewUtils.findView(mView,R.id.tv_fund_type);
		// Labels ending in ")" are the collapsed ones and are left alone. Any other label is cut
		// at its first colon, unless that colon is at the start. With amounts shown it then gets
		// ":  " and the formatted netAssets appended, so repeated calls never stack amounts.
		String typeStr = fundType.getText().toString();
		if(isEyeOn) {
			if (!typeStr.endsWith(")")) {
				if (typeStr.indexOf(":") > 0) {
					typeStr = typeStr.substring(0, typeStr.indexOf(":"));
				}
				fundType.setText(typeStr + ":  " + DisplayUtils.formatMoney(netAssets));
			}

			// The header totals are summed from the adapter's displayed accounts, skipping null
			// entries. Accounts with isAssets true count as assets, all others as debt, and debt
			// is shown as an absolute value. Example: an asset of 500 and a debt of -200 give net
			// 300, assets 500 and debt 200.
			double netMoney = 0.0, debtMoney = 0.0, assetsMoney = 0.0;
			for(Account account: mAccountAdapter.getDisplayAccounts()){
				if(account != null) {
					netMoney += account.getMoney();
					if(account.isAssets()){//是否为资产
						assetsMoney += account.getMoney();
					} else {
						debtMoney += account.getMoney();
					}
				}
			}

			net_assets.setText(DisplayUtils.formatMoney(netMoney));
			means_money.setText(DisplayUtils.formatMoney(assetsMoney));
			debt_money.setText(DisplayUtils.formatMoney(Math.abs(debtMoney)));
			imageView.setImageResource(R.drawable.ic_eye_open);
		} else {
			imageView.setImageResource(R.drawable.ic_eye_close);
			if(typeStr.indexOf(":") > 0){
				typeStr = typeStr.substring(0, typeStr.indexOf(":"));
				fundType.setText(typeStr);
			}
			// With amounts hidden, all three totals are masked, and only the amount part from the
			// colon on is removed from the label.
			net_assets.setText("******");//净资产
			means_money.setText("******");
			debt_money.setText("******");
		}
	}

	/**
	 * Shows the fund guide dialog only for a user who is not registered, and only while the
	 * "mIsFirstIn_1.3" preference reads true. The preference is set to false right after the
	 * dialog is shown, so the guide appears once. A tap on the guide view or outside it closes the
	 * dialog.
	 */
	public void showGuideIfNeeded(){
		if (JZApp.getCurrentUser().isUserRegistered()
				|| !PrefsUtils.getBoolean(getActivity(), "mIsFirstIn_1.3")) {
			return;
		}
		final Dialog dialog = new Dialog(getActivity(), R.style.dialog_fullscreen);
		dialog.setContentView(R.layout.guide_fund);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		PrefsUtils.putBoolean(getActivity(), "mIsFirstIn_1.3",false);
		dialog.findViewById(R.id.fund_guide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 显示引导层
	 */
	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		// The guide check runs only when the fragment becomes visible.
		if(visible){
			showGuideIfNeeded();
		}
	}

}
