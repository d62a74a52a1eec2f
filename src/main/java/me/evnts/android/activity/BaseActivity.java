/*
 * Shared base for the app's screens. onCreate locks portrait orientation, builds a SpiceManager
 * for MintPaySpiceService, gets storage and an ORMLite database helper, and runs injection.
 * onStart starts the spice manager and onStop asks it to stop; onDestroy releases the helper and
 * unsubscribes every Rx subscription gathered through subscribe. The listener forms of execute
 * record the request so retryLastRequest can resend it, while the Observable form wraps a listener
 * in a PublishSubject. Fragment helpers replace a container's content, either pushing onto a named
 * back stack or clearing that stack first.
 */
package me.evnts.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.support.ConnectionSource;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.Injector;

import me.evnts.android.MintPayApplication;
import me.evnts.android.listener.SoftKeyboardListener;
import me.evnts.android.service.MintPaySpiceService;
import me.evnts.android.storage.MemoryStorage;
import me.evnts.android.storage.Storage;
import me.evnts.android.storage.db.DatabaseHelper;
import me.evnts.android.util.States;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseActivity extends AppCompatActivity implements States.Statable {

    public static final String DEFAULT_FRAGMENT_STACK = "default_stack";
    public static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Request code sent by startActivityForSingleResult; callers check for it in onActivityResult.
     */
    public static final int SINGLE_RESULT_CODE = 0x1111;

    private Storage mStorage;
    private SoftKeyboardListener mKeyboardListener;
    private DatabaseHelper mDatabaseHelper;
    private SpiceManager mSpiceManager;
    /**
     * Created with the object so subscribe works from the start; onDestroy unsubscribes it once,
     * and RxJava's CompositeSubscription then unsubscribes anything added later at once.
     */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();
    /**
     * Request and listener from the last setLastRequest or listener-style execute; the wildcards
     * let one slot hold any result type for retryLastRequest.
     */
    private SpiceRequest<?> mLastRequest;
    private RequestListener<?> mLastRequestListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Context ctx = getApplicationContext();

        // The manager only runs requests between start in onStart and shouldStop in onStop.
        mSpiceManager = new SpiceManager(MintPaySpiceService.class);
        mStorage = MemoryStorage.getInstance(ctx);
        // OpenHelperManager counts getHelper calls; the releaseHelper in onDestroy balances this
        // one.
        mDatabaseHelper = OpenHelperManager.getHelper(ctx, DatabaseHelper.class);

        Injector.inject(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Started here and not in onCreate so that it pairs with the stop in onStop on every
        // visible cycle.
        getSpiceManager().start(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        // The finally block makes super.onStop run even if stopping the manager throws; the
        // isStarted check skips a manager that never started.
        try {
            SpiceManager manager = getSpiceManager();

            if (manager != null && manager.isStarted()) {
                manager.shouldStop();
            }
        } finally {
            super.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulling the field after release keeps it to one release per helper obtained in onCreate.
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }

        mSubscriptions.unsubscribe();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        getResources().getConfiguration();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Injection runs again each time the content view changes, after the first run in
        // onCreate.
        Injector.inject(BaseActivity.this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rez;
        // The home (up) button navigates to the parent; any other item falls back to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                rez = onNavigateUpTo();
                break;
            default:
                rez = super.onOptionsItemSelected(item);
                break;
        }
        return rez;
    }

    //region Public navigation methods

    public boolean onNavigateUpTo() {
        // NavUtils needs a parent activity declared for this one. Returning true marks the item as
        // handled.
        NavUtils.navigateUpFromSameTask(this);

        return true;
    }

    public void startActivity(Class<? extends BaseActivity> clazz) {
        Intent intent = new Intent(this, clazz);

        startActivity(intent);
    }

    public void startActivityForSingleResult(Class<? extends BaseActivity> clazz) {
        Intent intent = new Intent(this, clazz);

        startActivityForResult(intent, SINGLE_RESULT_CODE);
    }

    public void startActivitySafe(Intent intent) {
        try {
            // A missing handler for the intent is logged instead of crashing the screen.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, e);
        }
    }

    //endregion

    //region Public request methods

    public void setLastRequest(SpiceRequest<?> request, RequestListener<?> listener) {
        mLastRequest = request;
        mLastRequestListener = listener;
    }

    public void retryLastRequest() {
        // Nothing happens when no request has been recorded. The unchecked casts rely on the
        // request and listener having been stored together with the same result type.
        if (mLastRequest != null) {
            SpiceRequest<Object> request = (SpiceRequest<Object>) mLastRequest;
            RequestListener<Object> listener = (RequestListener<Object>) mLastRequestListener;
            mSpiceManager.execute(request, listener);
        }
    }

    /**
     * Make request to remote service and remember it for a later retry.
     *
     * @param request  request to be executed
     * @param listener listener for the request result
     */
    public <T> void execute(SpiceRequest<T> request,
                            RequestListener<T> listener) {
        setLastRequest(request, listener);
        mSpiceManager.execute(request, listener);
    }

    /**
     * Make request to remote service with manual caching of new data.
     *
     * @param request              request to be executed
     * @param requestCacheKey      cache key for data
     * @param cacheExpiryDuration  interval between cache updates in milliseconds
     * @param listener             listener for the request result
     */
    public <T> void execute(SpiceRequest<T> request,
                            Object requestCacheKey,
                            long cacheExpiryDuration,
                            RequestListener<T> listener) {
        setLastRequest(request, listener);
        mSpiceManager.execute(request, requestCacheKey, cacheExpiryDuration, listener);
    }

    /**
     * Not recorded for retry. Callers must subscribe before the request finishes, because a
     * PublishSubject does not replay earlier values.
     */
    public <T> Observable<T> execute(SpiceRequest<T> request) {
        final PublishSubject<T> subject = PublishSubject.create();

        mSpiceManager.execute(request, new RequestListener<T>() {
            @Override
            public void onRequestFailure(SpiceException ex) {
                // Failure ends the stream with the SpiceException as its error.
                subject.onError(ex);
            }

            @Override
            public void onRequestSuccess(T result) {
                // Success emits exactly one value and then completes.
                subject.onNext(result);
                subject.onCompleted();
            }
        });

        // asObservable hides the subject, so callers cannot push values into it.
        return subject.asObservable();
    }

    //endregion

    public Subscription subscribe(Subscription subscription) {
        // Returns the same subscription so a call can be wrapped around its creation; onDestroy
        // unsubscribes all of them.
        mSubscriptions.add(subscription);

        return subscription;
    }

    //region Public fragments methods

    public void replaceFragmentSimple(@IdRes int container, Fragment fragment, boolean stack) {

        // The pop is queued before the transaction below, so the replacement lands on a cleared
        // default stack and becomes the new base.
        if (!stack) {
            cleanDefaultFragmentStack();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(container, fragment);

        if (stack) {
            // With stack true, pressing back undoes this replace and shows the previous fragment
            // again.
            transaction.addToBackStack(DEFAULT_FRAGMENT_STACK);
        }

        transaction.commit();
    }

    public void replaceFragmentSimple(@IdRes int container, Fragment fragment) {
        replaceFragmentSimple(container, fragment, false);
    }

    public void popFragmentFromDefaultStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Pops the top entry whatever its name; an empty back stack is left as it is.
        fragmentManager.popBackStack();
    }

    public void cleanDefaultFragmentStack() {
        // Every stacked entry shares the name DEFAULT_FRAGMENT_STACK, so this inclusive pop
        // removes the run of those entries at the top.
        getSupportFragmentManager().popBackStack(DEFAULT_FRAGMENT_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    //endregion

    //region Public soft keyboard methods

    public void setSoftKeyboardListener(final View root, SoftKeyboardListener listener) {
        mKeyboardListener = listener;

        // Runs on every global layout pass, so the listener can be told the same state several
        // times in a row.
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> updateKeyboardState(root));
    }

    /**
     * Needs setSoftKeyboardListener to have set mKeyboardListener first.
     */
    final void updateKeyboardState(View root) {
        // Height difference above which the soft keyboard is considered shown
        int DELTA = 256;

        int rootHeight = root.getRootView().getHeight();
        int viewHeight = root.getHeight();

        // The gap in pixels decides. With a 1920-pixel root and a 1100-pixel view, the gap is 820
        // and exceeds 256, so show fires; a 100-pixel gap means hide.
        if (rootHeight - viewHeight > DELTA) {
            mKeyboardListener.onSoftKeyboardShow();
        } else {
            mKeyboardListener.onSoftKeyboardHide();
        }
    }

    public void forceShowSoftKeyboard(EditText v) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // SHOW_IMPLICIT is a request that the system may decline.
        mgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    public void forceHideSoftKeyboard(EditText v) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The window token is read before focus is cleared, and flags 0 hides the keyboard
        // unconditionally.
        IBinder token = v.getWindowToken();

        v.clearFocus();
        mgr.hideSoftInputFromWindow(token, 0);
    }

    //endregion

    //region Public getters

    public SpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    public Storage getStorage() {
        return mStorage;
    }

    public ConnectionSource getConnectionSource() {
        // Valid only between onCreate and onDestroy, because onDestroy sets the helper to null.
        return getDatabaseHelper().getConnectionSource();
    }

    public DatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    public CompositeSubscription getSubscriptions() {
        return mSubscriptions;
    }

    public Tracker getAppTracker() {
        // Works only while the application class is MintPayApplication; otherwise the cast throws.
        MintPayApplication application = (MintPayApplication) getApplication();

        return application.getAppTracker();
    }

    //endregion

    @Override
    public void setState(int state) {
        States.setState(state, this);
    }
}
