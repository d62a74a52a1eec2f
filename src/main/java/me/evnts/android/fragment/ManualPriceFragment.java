/*
 * Runs a numeric keypad for typing a whole-number amount: each digit button shifts the current
 * value left and adds its digit, and values at or above a fixed maximum are rejected. The remove
 * button clears the amount back to zero, and mInput is redrawn after every change with the grouped
 * number and a currency postfix. The pay button sends the current BigDecimal to the registered
 * listener. The optional cash button, shown only when the creation flag is set, tells the listener
 * the cash method was chosen.
 */
package me.evnts.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.inject.InjectView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import me.evnts.android.R;
import me.evnts.android.util.Views;

public class ManualPriceFragment extends BaseFragment implements View.OnClickListener {

	private final static String SHOW_CASH_EXTRA = "show_cash_extra_key";

	@InjectView(R.id.cash_action)
	private Button mCashAction;

	@InjectView(R.id.zero_zero)
	private TextView mZeroZero;

	@InjectView(R.id.zero)
	private TextView mZero;

	@InjectView(R.id.nine)
	private TextView mNine;

	@InjectView(R.id.eight)
	private TextView mEight;

	@InjectView(R.id.seven)
	private TextView mSeven;

	@InjectView(R.id.six)
	private TextView mSix;

	@InjectView(R.id.five)
	private TextView mFive;

	@InjectView(R.id.four)
	private TextView mFour;

	@InjectView(R.id.three)
	private TextView mThree;

	@InjectView(R.id.two)
	private TextView mTwo;

	@InjectView(R.id.one)
	private TextView mOne;

	@InjectView(R.id.pay_action)
	private View mPayAction;

	@InjectView(R.id.notice)
	private TextView mNotice;

	@InjectView(R.id.input)
	private TextView mInput;

	@InjectView(R.id.remove)
	private TextView mRemove;

	private OnManualPriceActionListener mListener;

	/**
	 * Read from resources in onCreate and appended after a space by formatInput, so it must be set
	 * before the first formatInput call in onViewCreated.
	 */
	private String mPostfix;

	private OnNumberClickListener mNumberClickListener = new OnNumberClickListener();

	/**
	 * Adds locale grouping separators and up to three fraction digits; the amount is always whole
	 * here, so 1234567 renders grouped, for example as "1,234,567".
	 */
	private NumberFormat mInputFormat = new DecimalFormat("###,###.###");

	private BigDecimal mInputNumber = new BigDecimal("0");

	/**
	 * Exclusive upper bound: the largest accepted value is 99999998.
	 */
	private BigDecimal mMaxInput = new BigDecimal("99999999");

	private boolean mIsShowCashAction;

	public static ManualPriceFragment newInstance(boolean isShowCash) {
		final ManualPriceFragment fragment = new ManualPriceFragment();

		final Bundle args = new Bundle();
		args.putBoolean(SHOW_CASH_EXTRA, isShowCash);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPostfix = getString(R.string.rub);

		final Bundle args = getArguments();
		if (null != args) {
			// A missing flag means false, which leaves the cash button gone.
			mIsShowCashAction = args.getBoolean(SHOW_CASH_EXTRA, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		return inflater.inflate(R.layout.manual_price_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mRemove.setOnClickListener(this);
		mPayAction.setOnClickListener(this);

		mOne.setOnClickListener(mNumberClickListener);
		mTwo.setOnClickListener(mNumberClickListener);
		mThree.setOnClickListener(mNumberClickListener);
		mFour.setOnClickListener(mNumberClickListener);
		mFive.setOnClickListener(mNumberClickListener);
		mSix.setOnClickListener(mNumberClickListener);
		mSeven.setOnClickListener(mNumberClickListener);
		mEight.setOnClickListener(mNumberClickListener);
		mNine.setOnClickListener(mNumberClickListener);
		mZero.setOnClickListener(mNumberClickListener);
		mZeroZero.setOnClickListener(mNumberClickListener);

		mInput.setText(formatInput(mInputNumber));

		if (mIsShowCashAction) {
			Views.setVisible(mCashAction);
			mCashAction.setOnClickListener(this);
		} else {
			// The gone cash button has no click listener, so the cash branch in onClick only fires
			// when the flag was set.
			Views.setGone(mCashAction);
		}
	}

	public void setManualPriceActionListener(OnManualPriceActionListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		if (R.id.pay_action == id) {
			if (null != mListener) {
				mListener.onManualPriceSet(mInputNumber);
			}

		} else if (R.id.remove == id) {
			// Remove clears the whole amount rather than dropping the last digit.
			mInputNumber = new BigDecimal("0");
			mInput.setText(formatInput(mInputNumber));

		} else if (R.id.cash_action == id) {
			if (null != mListener) {
				mListener.onCashMethodSet();
			}
		}
	}

	protected String formatInput(BigDecimal input) {
		return mInputFormat.format(input) + " " + mPostfix;
	}

	public interface OnManualPriceActionListener {
		void onManualPriceSet(BigDecimal amount);

		void onCashMethodSet();
	}

	private class OnNumberClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			final String t = ((TextView) v).getText().toString();
			// The digit comes from the button's label, so each number button's text must parse as
			// an integer.
			final int n = Integer.valueOf(t);

			BigDecimal input = mInputNumber;
			// The double-zero button shifts by two places and the others by one; for example, 12
			// then "5" gives 12*10+5=125, and 125 then "00" gives 12500.
			if (R.id.zero_zero == v.getId()) {
				input = input.multiply(new BigDecimal(100));
			} else {
				input = input.multiply(new BigDecimal(10));
			}

			input = input.add(new BigDecimal(n));

			// accept only values below the maximum
			if (1 == mMaxInput.compareTo(input)) {
				mInputNumber = input;
				mInput.setText(formatInput(input));
			}
		}
	}

}
