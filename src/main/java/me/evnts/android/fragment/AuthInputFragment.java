/*
 * Collects an email and password for either login or registration, as chosen by the mode argument.
 * The mode decides the action button's label and whether the forgot-password overlay shows. A
 * click on the action button validates both fields. In login mode it then requests an access token
 * with the password's MD5 hex string and passes the token to the listener. In register mode the
 * raw credentials go to the listener. The VK and FB buttons are only forwarded to the listener.
 * Password recovery opens a dialog whose callback sends the recovery request.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.dialog.RecoverPasswordDialog;
import me.evnts.android.entity.AccessTokenEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.post.AccessTokenRequest;
import me.evnts.android.net.request.post.RecoverPasswordRequest;
import me.evnts.android.util.Cryptos;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Views;

/**
 * Represent AuthInputFragment object.<br>
 * This fragment displays account authorization and creation.
 * Failure goes into UI error via snackbar.
 * Success is passed on via OnAuthInputFragmentListener.
 */
public class AuthInputFragment extends BaseFragment implements View.OnClickListener, RecoverPasswordDialog.OnPasswordRecoverListener {

    /** Mode of fragment, can be MODE_LOGIN, MODE_REGISTER */
    public static final String MODE_EXTRA = "mode_extra_key";
    /** Login mode, the default one */
    public static final int MODE_LOGIN = 1;
    /** Register mode, entered credentials are passed on for registration */
    public static final int MODE_REGISTER = 2;

    /**
     * Only MODE_LOGIN and MODE_REGISTER are recognised. With any other value the button keeps its
     * layout text and a valid click triggers nothing.
     */
    private int mMode = MODE_LOGIN;

    /**
     * Every outcome is reported here. When it is null, login success, registration and the VK and
     * FB clicks are all ignored.
     */
    private OnAuthInputFragmentListener mAuthInputFragmentListener;

    @InjectView(R.id.content)
    @Content private View mContent;
    @InjectView(R.id.progress)
    @Progress private View mProgress;
    @InjectView(R.id.email)
    private EditText mEmail;
    @InjectView(R.id.password)
    private EditText mPassword;
    @InjectView(R.id.action)
    private Button mAction;
    @InjectView(R.id.vk)
    private Button mVk;
    @InjectView(R.id.fb)
    private Button mFb;

    @InjectView(R.id.forgot_overlay)
    private View mForgotOverlay;


    /**
     * Create auth input fragment in the given mode
     */
    public static AuthInputFragment newInstance(int mode) {
        // The mode travels in the arguments bundle so it survives recreation through the no-arg
        // constructor.
        AuthInputFragment fragment = new AuthInputFragment();
        Bundle args = new Bundle();
        args.putInt(MODE_EXTRA, mode);
        fragment.setArguments(args);
        return fragment;
    }

    public AuthInputFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            // A missing key or missing arguments fall back to login mode.
            mMode = args.getInt(MODE_EXTRA, MODE_LOGIN); // default is login
        }

        // Required for onCreateOptionsMenu, which inflates the menu and sets up the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // As in the challenge screen, the layout's toolbar becomes the activity's action bar with
        // a 4dp elevation.
        View v = inflater.inflate(R.layout.auth_input_fragment, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        BaseActivity atv = getBaseActivity();
        if(atv != null) {
            atv.setSupportActionBar(toolbar);
            ViewCompat.setElevation(toolbar, Dimms.dpToPx(4f));
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // lets default state to content
        setState(States.NORMAL);

        // The forgot-password overlay is shown and made clickable only in login mode; register
        // mode hides it.
        if(MODE_LOGIN == mMode) {
            mAction.setText(R.string.login);
            Views.setVisible(mForgotOverlay);
            // react on forgot password
            mForgotOverlay.setOnClickListener(this);
        } else if(MODE_REGISTER == mMode) {
            Views.setInvisible(mForgotOverlay);
            mAction.setText(R.string.register);
        }

        mAction.setOnClickListener(this);
        mVk.setOnClickListener(this);
        mFb.setOnClickListener(this);

        // lets react on pressing done IME button
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean done = false;
                // The done key on the password field behaves exactly like pressing the action
                // button, including validation. Returning true consumes it.
                if(EditorInfo.IME_ACTION_DONE == actionId) {
                    mAction.performClick();
                    done = true;
                }
                return done;
            }
        });

        forceShowSoftKeyboard(mEmail);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu's action_forgot and action_license ids are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.auth_input_menu, menu);
        adjustActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if(android.R.id.home == id) {
            getBaseActivity().popFragmentFromDefaultStack();
            handled = true;
        }
        else if(R.id.action_forgot == id) {
            RecoverPasswordDialog.show(getBaseActivity(), this);
            handled = true;
        }
        else if(R.id.action_license == id) {
            String title = getString(R.string.open);
            // The EULA address comes from a string resource. A chooser titled with the "open"
            // string lets the user pick the viewing app.
            Uri page = Uri.parse(getString(R.string.Eula));
            Intent intent = new Intent(Intent.ACTION_VIEW, page);
            startActivity(Intent.createChooser(intent, title));
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(R.id.action == id) {
            String error = getString(R.string.invalid_data_error);
            String email = Views.getText(mEmail);
            String password = Views.getText(mPassword);

            if(!Strs.isNullOrEmpty(email) && isEmailValid(email)) {
                // ok its time to handle password onwards...
                if(Strs.isNullOrEmpty(password)) {
                    mPassword.setError(error);
                } else {
                    // Login is handled here, while registration is delegated: the listener
                    // receives the plain password, not a hash.
                    if(MODE_LOGIN == mMode) {
                        // so it requires standard login intent
                        signIn(email, password);
                    } else if(MODE_REGISTER == mMode) {
                        // Without a listener nothing happens, and the keyboard stays open.
                        if(mAuthInputFragmentListener != null) {
                            mAuthInputFragmentListener.onAuthInputFragmentRegister(email, password);
                            forceHideSoftKeyboard(mPassword);
                        }
                    }
                }
            } else {
                mEmail.setError(error);
            }
        }
        else if(R.id.vk == id && mAuthInputFragmentListener != null) {
            mAuthInputFragmentListener.onAuthInputFragmentVkLogin();
            forceHideSoftKeyboard(mPassword);
        }
        else if(R.id.fb == id && mAuthInputFragmentListener != null) {
            mAuthInputFragmentListener.onAuthInputFragmentFbLogin();
            forceHideSoftKeyboard(mPassword);
        }
        else if(R.id.forgot_overlay == id) {
            // Same dialog as the menu item. This fragment receives the entered email through
            // onPasswordRecover.
            RecoverPasswordDialog.show(getBaseActivity(), this);
        }
    }


    @Override
    public void onPasswordRecover(String email) {
        Context ctx = getBaseActivity().getApplicationContext();
        execute(new RecoverPasswordRequest(ctx, email), new RecoverListener());
    }


    /**
     * Set listener that would get exposure of all important life cycle of this fragment UI and logic
     *
     * @param listener, pass listener to this fragment, use null to remove listener
     */
    public void setAuthInputFragmentListener(OnAuthInputFragmentListener listener) {
        mAuthInputFragmentListener = listener;
    }

    /**
     * Adjust action bar widgets.
     */
    protected void adjustActionBar() {
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.authorization);
        }
    }



    protected void signIn(String email, String pwd) {
        // Progress stays until AccessTokenListener reports; only failure restores the form.
        setState(States.PROGRESS);
        Context ctx = getBaseActivity().getApplicationContext();
        // The password is sent as an MD5 hex string, never as entered.
        AccessTokenRequest atReq = new AccessTokenRequest(ctx, email, Cryptos.md5HexString(pwd));
        execute(atReq, new AccessTokenListener());

        // lets hide soft keyboard if any
        forceHideKeyboard();
    }

    protected void forceHideKeyboard() {
        BaseActivity atv = getBaseActivity();
        Context ctx = atv.getApplicationContext();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The email field's window token identifies the window whose keyboard is hidden.
        IBinder windowToken = mEmail.getWindowToken();
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    protected boolean isEmailValid(String email) {
        // Null is mapped to an empty string, which never matches the pattern, so null counts as
        // invalid instead of failing in the matcher.
        return Patterns.EMAIL_ADDRESS.matcher(Strs.nullToEmpty(email)).matches();
    }


    private class AccessTokenListener implements RequestListener<AccessTokenEntity> {
        @Override
        public void onRequestSuccess(AccessTokenEntity entity) {

            // Success leaves the progress state visible and lets the listener move on.
            if(mAuthInputFragmentListener != null) {
                // up on success yield AccessTokenEntity instance
                mAuthInputFragmentListener.onAuthInputFragmentSuccess(entity);
            }
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            setState(States.NORMAL);
            ResponseHelper.NetError err = ResponseHelper.handleSpiceException(e, getBaseActivity());
            Snackbar.make(mContent, err.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    private class RecoverListener implements RequestListener<Void> {
        @Override
        public void onRequestSuccess(Void result) {
            // Success shows no message; it only resets the state.
            setState(States.NORMAL);
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            setState(States.NORMAL);
            ResponseHelper.NetError err = ResponseHelper.handleSpiceException(e, getBaseActivity());
            Snackbar.make(mContent, err.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }




    /**
     * On successful login or register request contract requires that someone would decide what to do
     *
     */
    public interface OnAuthInputFragmentListener {

        /**
         * Up on success signed in user gets access token.
         *
         * @param accessToken
         */
        public void onAuthInputFragmentSuccess(AccessTokenEntity accessToken);

        /**
         * Called in register mode with the entered and checked credentials
         *
         * @param email, entered email
         * @param pwd, entered password
         */
        public void onAuthInputFragmentRegister(String email, String pwd);



        /**
         * Up on click on VK, so you can login with VK api
         */
        public void onAuthInputFragmentVkLogin();

        /**
         * Up on click on FB, so you can login with FB api
         */
        public void onAuthInputFragmentFbLogin();
    }
}
