/*
 * Collects a user name and mobile number, checks the number with libphonenumber under a fixed
 * default region, and saves both to Storage. A valid number is stored in international format and
 * passed to an optional listener. The screen runs embedded, with no toolbar or options menu and a
 * header hidden while the soft keyboard shows, or standalone with its own toolbar as action bar.
 * The embedded flag comes from the arguments in onCreate, before onCreateView picks the layout.
 * The number field formats input as typed, and the keyboard Done action triggers the save button.
 */
package me.evnts.android.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import io.inject.InjectView;

import javax.annotation.Nullable;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.activity.RootActivity;
import me.evnts.android.listener.PhoneNumberFormattingTextWatcher;
import me.evnts.android.listener.SoftKeyboardListener;
import me.evnts.android.storage.Storage;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Views;

public class MobilePhoneFragment extends BaseFragment implements View.OnClickListener,
        SoftKeyboardListener {

    private static final String EMBEDDED_EXTRA = "embedded_extra_key";
    /**
     * Region code used both for as-you-type formatting and for parsing numbers typed without a
     * leading plus sign.
     */
    private static final String FORMAT_REGION = "BY";
    private boolean mEmbedded = false;
    @InjectView(R.id.root)
    private View mRoot;
    /**
     * May be absent from the inflated layout, so the keyboard callbacks check it for null.
     */
    @InjectView(R.id.embedded_header)
    @Nullable
    private View mEmbeddedHeader;
    @InjectView(R.id.name)
    private EditText mName;
    @InjectView(R.id.mobile)
    private EditText mMobile;
    @InjectView(R.id.save)
    private Button mSave;
    /**
     * May stay null; then save still stores both values but notifies no one and leaves the
     * keyboard open.
     */
    private OnTaxiMobileListener mTaxiMobileListener;
    /**
     * Shared libphonenumber instance used for parsing, validation and formatting.
     */
    private PhoneNumberUtil mNumberUtil = PhoneNumberUtil.getInstance();

    public static MobilePhoneFragment newInstance(boolean embedded) {
        final MobilePhoneFragment fragment = new MobilePhoneFragment();

        final Bundle args = new Bundle();
        args.putBoolean(EMBEDDED_EXTRA, embedded);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            mEmbedded = args.getBoolean(EMBEDDED_EXTRA, false);
        }

        // Embedded mode gets no options menu, so onCreateOptionsMenu and adjustActionBar do not
        // run for it.
        if (!mEmbedded) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View v;
        if (mEmbedded) {
            v = inflater.inflate(R.layout.mobile_phone_embedded_fragment, container, false);
        } else {
            v = inflater.inflate(R.layout.mobile_phone_fragment, container, false);
            final Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
            final BaseActivity atv = getBaseActivity();
            if (atv != null) {
                atv.setSupportActionBar(toolbar);
                ViewCompat.setElevation(toolbar, Dimms.dpToPx(4.0F));
            }
        }
        return v;
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSave.setOnClickListener(this);

        if (mEmbedded) {
            // Keyboard show and hide callbacks are wanted only in embedded mode, where they toggle
            // the header.
            setSoftKeyboardListener(mRoot, this);
        }

        // The platform watcher that takes a region exists from API 21; older devices use the app's
        // watcher with the same constructor, hence the NewApi suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMobile.addTextChangedListener(new android.telephony.PhoneNumberFormattingTextWatcher(FORMAT_REGION));
        } else {
            mMobile.addTextChangedListener(new PhoneNumberFormattingTextWatcher(FORMAT_REGION));
        }
        mMobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                // Done maps to a save click so the same validation runs as for the button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mSave.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        final Storage storage = getStorage();
        final String currentName = storage.getUserLocalName();
        final String currentPhone = storage.getUserMobilePhone();
        if (!Strs.isNullOrEmpty(currentName)) {
            mName.setText(currentName);
            // With a stored name, focus moves straight to the number field.
            mMobile.requestFocus();
        }
        if (!Strs.isNullOrEmpty(currentPhone)) {
            mMobile.setText(currentPhone);
            // Puts the cursor after the stored number so typing continues at its end.
            mMobile.setSelection(currentPhone.length());
        }

        forceShowSoftKeyboard(mMobile);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        adjustActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View v) {
        if (R.id.save == v.getId()) {
            final String nameStr = Views.getText(mName);
            final String numberStr = Views.getText(mMobile);
            final Storage storage = getStorage();

            // An empty name shows an error and saves nothing, not even a valid number.
            if (Strs.isNullOrEmpty(nameStr)) {
                mName.setError(getString(R.string.taxi_name_error));
            } else {
                // The name is saved before the number is checked, so it persists even when the
                // number is then rejected.
                storage.setUserLocalName(nameStr);

                // parse throws on text it cannot read as a number; any exception shows the same
                // error as an invalid number.
                try {
                    final Phonenumber.PhoneNumber number = mNumberUtil.parse(numberStr, FORMAT_REGION);
                    if (mNumberUtil.isValidNumber(number)) {
                        // Stored and passed on in international form, with the country code
                        // prefixed, whatever form was typed.
                        final String fn = mNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        storage.setUserMobilePhone(fn);

                        if (mTaxiMobileListener != null) {
                            forceHideSoftKeyboard(mMobile);
                            mTaxiMobileListener.onTaxiMobileSave(nameStr, fn);
                        }
                    } else {
                        mMobile.setError(getString(R.string.taxi_mobile_error));
                    }
                } catch (final Exception e) {
                    mMobile.setError(getString(R.string.taxi_mobile_error));
                }
            }
        }
    }

    @Override
    public void onSoftKeyboardShow() {
        if (mEmbeddedHeader != null) {
            Views.setInvisible(mEmbeddedHeader);
        }
    }

    @Override
    public void onSoftKeyboardHide() {
        if (mEmbeddedHeader != null) {
            Views.setVisible(mEmbeddedHeader);
        }
    }

    public void setTaxiMobileListener(final OnTaxiMobileListener listener) {
        mTaxiMobileListener = listener;
    }

    /**
     * Adjust action bar for the screen.
     */
    protected void adjustActionBar() {
        final BaseActivity atv = getBaseActivity();
        // Under RootActivity the drawer menu icon and a drawer-dependent title are set; other
        // activities get the default up arrow and the phone number title.
        if (atv instanceof RootActivity) {
            final ActionBar actionBar = atv.getSupportActionBar();
            final boolean isDrawerVisible = isRootDrawerVisible();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
                actionBar.setDisplayHomeAsUpEnabled(true);
                if (isDrawerVisible) {
                    actionBar.setTitle(R.string.mintpay);
                } else {
                    actionBar.setTitle(R.string.phone_number);
                }
            }
        } else {
            final ActionBar actionBar = atv.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.phone_number);
            }
        }
    }

    /**
     * Callback for a successful save, receiving the typed name and the formatted valid number.
     */
    public interface OnTaxiMobileListener {

        /**
         * Receive name and valid phone number on save.
         *
         * @param name  the name of sender
         * @param phone the phone number
         */
        public void onTaxiMobileSave(String name, String phone);
    }
}
