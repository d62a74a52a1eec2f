/*
 * Common base for the app's fragments. It ties a RoboSpice SpiceManager to the fragment lifecycle,
 * injects annotated views once the view exists, and collects Rx subscriptions so they are dropped
 * on destroy. The manager is created in onCreate, started against the host activity in onStart and
 * stopped in onStop, so requests belong between start and stop. The remaining helpers give typed
 * access to the host activity, set the action-bar title and forward soft-keyboard calls to
 * BaseActivity, most of them skipping the work when the fragment is detached.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.Injector;

import me.evnts.android.activity.BaseActivity;
import me.evnts.android.activity.RootActivity;
import me.evnts.android.listener.SoftKeyboardListener;
import me.evnts.android.service.MintPaySpiceService;
import me.evnts.android.storage.Storage;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseFragment extends Fragment implements States.Statable {

  /**
   * Created in onCreate, so it is null before that and none of the execute methods may be called
   * earlier.
   */
  private SpiceManager mSpiceManager;
  /**
   * Created in the constructor, so it exists before onCreate; it is unsubscribed once in
   * onDestroy, and RxJava's CompositeSubscription unsubscribes anything added after that straight
   * away.
   */
  private CompositeSubscription mSubscriptions;

  public BaseFragment() {
    mSubscriptions = new CompositeSubscription();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mSpiceManager = new SpiceManager(MintPaySpiceService.class);
  }

  @Override public void onStart() {
    super.onStart();
    // Bound to the host activity; paired with shouldStop in onStop.
    getSpiceManager().start(getBaseActivity());
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Subclasses must call super.onViewCreated before touching any @InjectView field.
    Injector.inject(this, view);
  }

  @Override public void onStop() {
    // The finally block makes sure super.onStop still runs if stopping the manager throws, since
    // Fragment requires that super call; the isStarted check skips a manager that never started.
    try {
      SpiceManager manager = getSpiceManager();
      if (manager.isStarted()) {
        manager.shouldStop();
      }
    } finally {
      super.onStop();
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    mSubscriptions.unsubscribe();
  }

  public void startActivity(Class<? extends BaseActivity> c) {
    getBaseActivity().startActivity(c);
  }

  public void startActivitySafe(Intent intent) {
    getBaseActivity().startActivitySafe(intent);
  }

  /**
   * asynchronous request execution
   * @param <T> type of entity to return
   * @param request SpiceRequest
   * @param listener RequestListener
   */
  public <T> void execute(SpiceRequest<T> request, RequestListener<T> listener) {
    mSpiceManager.execute(request, listener);
  }

  /**
   * asynchronous request execution with cache require
   * @param <T> type of entity to return
   * @param request SpiceRequest
   * @param listener RequestListener
   */
  public <T> void execute(SpiceRequest<T> request,
                          Object requestCacheKey,
                          long cacheExpiryDuration,
                          RequestListener<T> listener) {

    mSpiceManager.execute(request, requestCacheKey, cacheExpiryDuration, listener);
  }


  /**
   * asynchronous request execution
   * @param <T> type of entity to return
   * @param request SpiceRequest
   */
  public <T> Observable<T> execute(SpiceRequest<T> request) {
    // Bridges the listener callback to Rx; subscribe right away, because a PublishSubject
    // subscriber that arrives after the result sees only the completion or the error, not the
    // value.
    final PublishSubject<T> subject = PublishSubject.create();

    mSpiceManager.execute(request, new RequestListener<T>() {
      @Override
      public void onRequestFailure(SpiceException spiceException) {
        subject.onError(spiceException);
      }

      // Emits exactly one value and then completes, so the observable yields at most one item.
      @Override public void onRequestSuccess(T t) {
        subject.onNext(t);
        subject.onCompleted();
      }
    });

    // Exposed as a plain Observable so callers cannot push events into the subject.
    return subject.asObservable();
  }

  /**
   * Returns its argument so a call can wrap a subscribe chain in one expression and still be
   * unsubscribed in onDestroy.
   */
  public Subscription subscribe(Subscription subscription) {
    mSubscriptions.add(subscription);
    return subscription;
  }

  public CompositeSubscription getSubscriptions() {
    return mSubscriptions;
  }

  @Override public void setState(int state) {
    States.setState(state, this);
  }

  public Storage getStorage() {
    final BaseActivity atv = getBaseActivity();
    // Null while the fragment is detached, since getBaseActivity then returns null.
    return atv != null ? atv.getStorage() : null;
  }

  public SpiceManager getSpiceManager() {
    return mSpiceManager;
  }

  public BaseActivity getBaseActivity() {
    // A null activity casts to null without error, so a detached fragment gets null; only a host
    // that is not a BaseActivity throws.
    try {
      return (BaseActivity) getActivity();
    } catch (ClassCastException e) {
      throw new IllegalStateException("This supposed to be inserted to BaseActivity");
    }
  }

  public RootActivity getRootActivity() {
    RootActivity activity = null;
    try {
      // Returns null both when detached and when the host is some other activity type.
      activity = (RootActivity) getActivity();
    } catch (ClassCastException e) {
      // do nothing
    }
    return activity;
  }

  public boolean isRootDrawerVisible() {
    RootActivity atv = getRootActivity();
    return (atv != null) && atv.isDrawerVisible();
  }

  public CharSequence getTitle() {
    return Strs.nullToEmpty(null);
  }

  public void setTitle(int res) {
    // Needs an attached host: unlike setTitle(String), this does not check getBaseActivity for
    // null before using it.
    final Context ctx = getBaseActivity().getApplicationContext();
    setTitle(ctx.getString(res));
  }

  public void setTitle(String title) {
    final BaseActivity atv = getBaseActivity();
    if (atv != null) {
      final ActionBar actionBar = atv.getSupportActionBar();
      // A host without a support action bar skips the title silently.
      if (actionBar != null) {
        actionBar.setTitle(title);
      }
    }
  }

  // SoftKeyboard helper

  public void setSoftKeyboardListener(View root, SoftKeyboardListener listener) {
    final BaseActivity atv = getBaseActivity();
    if (atv != null) {
      atv.setSoftKeyboardListener(root, listener);
    }
  }

  public void forceShowSoftKeyboard(EditText v) {
    final BaseActivity atv = getBaseActivity();
    if (atv != null) {
      atv.forceShowSoftKeyboard(v);
    }
  }

  public void forceHideSoftKeyboard(EditText v) {
    final BaseActivity atv = getBaseActivity();
    if (atv != null) {
      atv.forceHideSoftKeyboard(v);
    }
  }

}
