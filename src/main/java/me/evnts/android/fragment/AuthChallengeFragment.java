/*
 * Shows a server-issued challenge image, collects the user's answer and registers the email and
 * password passed in as arguments. Each view creation fetches a challenge through
 * ChallengeListener, which stores it in mChallenge. Pressing register, or the keyboard's done key,
 * first opens a legal-notice dialog, and only its apply button calls signIn. signIn then sends the
 * email, the password's MD5 hex string and the answered challenge. AuthListener hands the created
 * user and that same hash to the registered listener, or restores the form and shows the error in
 * a snackbar.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.dialog.SimpleDialogFragment;
import me.evnts.android.entity.ChallengeEntity;
import me.evnts.android.entity.RegisterUserEntity;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.get.ChallengeRequest;
import me.evnts.android.net.request.post.RegisterUserRequest;
import me.evnts.android.util.Cryptos;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;

/**
 * Represent AuthChallengeFragment object.<br>
 * Fragment that shows a challenge for user registration.<br>
 * Once success provides OnAuthChallengeFragmentListener implementors with the registered UserEntity.<br>
 * Once failure reports error in UI.<br>
 */
public class AuthChallengeFragment extends BaseFragment implements View.OnClickListener {

    /** Argument key for the email of the user to register */
    public static final String EMAIL_EXTRA = "email_extra_key";
    /** Argument key for the password of the user to register */
    public static final String PASSWORD_EXTRA = "password_extra_key";

    /**
     * Read from the arguments in onCreate; both stay null when the fragment was created without
     * arguments.
     */
    private String mEmail, mPassword;

    /**
     * May be null, in which case a successful registration is silently dropped.
     */
    private OnAuthChallengeFragmentListener mAuthChallengeListener;

    @InjectView(R.id.content)
    @Content private View mContent;
    @InjectView(R.id.progress)
    @Progress private View mProgress;

    @InjectView(R.id.challenge)
    private ImageView mChallengeImage;
    @InjectView(R.id.challenge_answer)
    private EditText mChallengeAnswer;
    @InjectView(R.id.refresh)
    private Button mRefresh;
    @InjectView(R.id.register)
    private Button mRegister;



    /**
     * Latest challenge from the server, null until the first successful fetch. A failed refresh
     * keeps the previous value, and signIn mutates this same object.
     */
    private ChallengeEntity mChallenge;


    /**
     * Create registration challenge fragment for the given email and password
     */
    public static AuthChallengeFragment newInstance(String email, String password) {
        // Values go into the arguments bundle rather than fields so the framework can restore them
        // when it recreates the fragment through the no-arg constructor.
        AuthChallengeFragment fragment = new AuthChallengeFragment();
        Bundle args = new Bundle();
        args.putString(EMAIL_EXTRA, email);
        args.putString(PASSWORD_EXTRA, password);
        fragment.setArguments(args);
        return fragment;
    }

    public AuthChallengeFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing keys give null, so a bundle without them leaves the credentials null.
        Bundle args = getArguments();
        if(args != null) {
            mEmail = args.getString(EMAIL_EXTRA);
            mPassword = args.getString(PASSWORD_EXTRA);
        }

        // Without this the framework never calls onCreateOptionsMenu, which is where the action
        // bar title and up arrow are set.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's own toolbar becomes the activity's action bar, with a 4dp elevation
        // converted to pixels.
        View v = inflater.inflate(R.layout.auth_challenge_fragment, container, false);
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

        mRegister.setOnClickListener(this);
        mRefresh.setOnClickListener(this);
        // A new challenge is requested every time the view is created, so returning to this screen
        // always shows a fresh one.
        refreshChallenge();

        // lets react on pressing done IME button
        mChallengeAnswer.setOnEditorActionListener((v, actionId, event) -> {
            boolean done = false;
            if(EditorInfo.IME_ACTION_DONE == actionId) {
                // Going through performClick routes the done key through onClick, so it also shows
                // the legal-notice dialog instead of registering directly. Returning true consumes
                // the action.
                mRegister.performClick();
                done = true;
            }
            return done;
        });

        forceShowSoftKeyboard(mChallengeAnswer);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // No menu is inflated here; the only handled item is the up arrow enabled in
        // adjustActionBar.
        adjustActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if(android.R.id.home == id) {
            // Up navigation pops this fragment from the activity's default stack instead of
            // finishing the activity.
            getBaseActivity().popFragmentFromDefaultStack();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(R.id.refresh == id) {
            refreshChallenge();
        }
        else if(R.id.register == id) {
            // lets hide soft keyboard if any
            forceHideSoftKeyboard(mChallengeAnswer);

            // before registering ask the user to accept the legal rules of the system
            String fmt = getString(R.string.legal_notice_format);
            String titl = getString(R.string.legal_notice_title);
            String flnk = "<a href=\"http://payments.example/user-agreement.pdf\">"+titl+"</a>";
            // The format string's placeholder receives an anchor whose text is the legal-notice
            // title.
            String message = String.format(fmt, flnk);
            SimpleDialogFragment license =
                    SimpleDialogFragment.create(getString(R.string.register), Strs.nullToEmpty(null), (code, dialog)-> {
                        if(SimpleDialogFragment.OnSimpleDialogFragmentListener.DIALOG_APPLY == code) {
                            String answer = mChallengeAnswer.getText().toString();
                            if(!Strs.isNullOrEmpty(answer) && mChallenge != null) {
                                signIn(mEmail, mPassword, mChallenge, answer);
                            }
                        }
                    }, getString(R.string.accept));
            license.show(getFragmentManager(), "LICENSE_DIALOG");
            // show only commits the transaction, so it is executed immediately; otherwise
            // getDialog could still be null on the next line.
            getFragmentManager().executePendingTransactions();
            // the message is set afterwards so that its link is rendered as html and clickable
            TextView textView = (TextView) license.getDialog().findViewById(android.R.id.message);
            textView.setText(Html.fromHtml(message));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }


    /**
     * Set listener that would get exposure of all important life cycle of this fragment UI and logic
     *
     * @param listener, pass listener to this fragment, use null to remove listener
     */
    public void setAuthChallengeListener(OnAuthChallengeFragmentListener listener) {
        mAuthChallengeListener = listener;
    }


    /**
     * Blanks the image first so an outdated challenge is not visible while the new one loads. The
     * result arrives in ChallengeListener.
     */
    protected void refreshChallenge() {
        // start to update image of challenge
        mChallengeImage.setImageResource(android.R.color.transparent);
        BaseActivity atv = getBaseActivity();
        Context ctx = atv.getApplicationContext();
        ChallengeRequest challengeReq = new ChallengeRequest(ctx);
        execute(challengeReq, new ChallengeListener());
    }

    /**
     * Adjust action bar widgets.
     */
    protected void adjustActionBar() {
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        // The action bar may be null if the activity did not install the toolbar.
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.register);
        }
    }


    /**
     * Switches to the progress state before the request; only a failure in AuthListener switches
     * back.
     */
    protected void signIn(String email, String pwd, ChallengeEntity challenge, String answer) {
        // when all proceeds its time to actually register the user
        setState(States.PROGRESS);
        Context ctx = getBaseActivity().getApplicationContext();

        // Clears the data URL and stores the answer on the same object held in mChallenge. A retry
        // after a failure therefore reuses it with the data URL already cleared.
        challenge.setDataUrl(null);
        challenge.setAnswer(answer);
        // The hash is computed once and used both in the request and by AuthListener, so the
        // listener receives exactly the value that was sent.
        String pwdHash = Cryptos.md5HexString(pwd);
        RegisterUserEntity user = new RegisterUserEntity();
        user.setEmail(email);
        user.setPwdMd5(pwdHash);
        user.setChallenge(challenge);
        RegisterUserRequest regReq = new RegisterUserRequest(ctx, user);
        execute(regReq, new AuthListener(pwdHash));
        // lets hide soft keyboard if any
        forceHideKeyboard();
    }

    protected void forceHideKeyboard() {
        BaseActivity atv = getBaseActivity();
        Context ctx = atv.getApplicationContext();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the window supplies a usable token; the content view is used here.
        IBinder windowToken = mContent.getWindowToken();
        imm.hideSoftInputFromWindow(windowToken, 0);
    }


    /**
     * Stores the challenge even when it cannot be turned into a bitmap, in which case the image
     * stays transparent while registration remains possible.
     */
    private class ChallengeListener implements RequestListener<ChallengeEntity> {

        @Override
        public void onRequestSuccess(ChallengeEntity entity) {
            // lets set challenge image
            Bitmap chalBitmap = entity.toBitmap();
            if(chalBitmap != null) {
                mChallengeImage.setImageBitmap(chalBitmap);
            }
            mChallenge = entity;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // Leaves the image blank and keeps the previous mChallenge.
            mChallengeImage.setImageResource(android.R.color.transparent);
            Snackbar.make(mContent, R.string.error, Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * On success it leaves the progress state in place and lets the listener decide what comes
     * next.
     */
    private class AuthListener implements RequestListener<UserEntity> {
        /**
         * Holds the password's MD5 hex string, not the entered text.
         */
        private String mPassword;

        public AuthListener(String password) {
            mPassword = password;
        }

        @Override
        public void onRequestSuccess(UserEntity user) {
            if(mAuthChallengeListener != null) {
                mAuthChallengeListener.onAuthChallengeRegisterSuccess(user, mPassword);
            }
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // The form is restored first so the user can correct the answer or refresh the
            // challenge and retry.
            setState(States.NORMAL);
            ResponseHelper.NetError err = ResponseHelper.handleSpiceException(e, getBaseActivity());
            Snackbar.make(mContent, err.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * On successful registration contract requires that someone would fetch UserEntity and decide what to do, etc
     */
    public interface OnAuthChallengeFragmentListener {

        /**
         * Called once the user is registered
         *
         * @param user
         * @param pwd, MD5 hex string of the user password
         */
        public void onAuthChallengeRegisterSuccess(UserEntity user, String pwd);
    }
}
