/*
 * Runs a taxi order screen. When the view is created, it builds an order from the address passed
 * in and the stored user settings, sends it, and then polls for order info after a fixed delay,
 * one poll at a time, until one of three things happens: a car offer arrives, a final result comes
 * back, or the retry budget runs out. A car offer shows the apply and reject buttons. Apply sends
 * an apply request, schedules a local arrival notification and saves the merged order locally
 * before telling the listener. The request listeners share mLastOrder, mLastCarEntity,
 * mPollingOrderId and mPollRepeats, and every UI state is set through the four set* helpers.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import java.io.FileDescriptor;
import java.io.IOException;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.dialog.SimpleDialogFragment;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.entity.ext.taxi.ResolvedAddressEntity;
import me.evnts.android.entity.ext.taxi.TaxiCarEntity;
import me.evnts.android.entity.ext.taxi.TaxiOrderEntity;
import me.evnts.android.entity.ext.taxi.TaxiOrderStatusEntity;
import me.evnts.android.net.request.ext.taxi.TaxiApplyOrderRequest;
import me.evnts.android.net.request.ext.taxi.TaxiOrderInfoRequest;
import me.evnts.android.net.request.ext.taxi.TaxiOrderRequest;
import me.evnts.android.net.request.ext.taxi.TaxiRejectOrderRequest;
import me.evnts.android.receiver.LocalNotifyReceiver;
import me.evnts.android.storage.Storage;
import me.evnts.android.storage.db.dao.wrapper.LocalTaxiOrderDaoWrapper;
import me.evnts.android.storage.db.dao.wrapper.impl.LocalTaxiOrderDaoWrapperImpl;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Views;

public class TaxiOrderFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Vibration length in milliseconds, passed to Vibrator.vibrate(long).
     */
    private static final long NOTIFY_VIBRATE_LENGTH = 150;
    private static final String NOTIFY_SOUND = "scan_success.mp3";
    /**
     * Delay in milliseconds before each info poll is posted on mScheduler.
     */
    private static final long ORDER_POLL_DELAY = 4000;
    /**
     * Retry budget for the info polls. The first poll plus up to 16 retries, each 4000 ms apart,
     * adds up to about 68 seconds of delays before the error text shows.
     */
    private static final int MAX_POLL_REPEATS = 16;
    /**
     * Argument keys. The address is stored as Serializable and the position as Parcelable, so both
     * survive re-creation of the fragment.
     */
    private static final String STREET_EXTRA = "street_extra_key";
    private static final String STREET_POS_EXTRA = "street_pos_extra_key";
    // views
    @InjectView(R.id.content)
    private View mContent;
    @InjectView(R.id.order_icon)
    private TextView mOrderIcon;
    @InjectView(R.id.order_text)
    private TextView mOrderText;
    @InjectView(R.id.order_notice)
    private TextView mOrderNotice;
    @InjectView(R.id.order_progress)
    private View mOrderProgress;
    @InjectView(R.id.accept_button)
    private Button mApply;
    @InjectView(R.id.reject_button)
    private Button mReject;
    @InjectView(R.id.accept_button_container)
    private View mApplyContainer;
    @InjectView(R.id.reject_button_container)
    private View mRejectContainer;
    // members
    private Handler mScheduler = new Handler();
    /**
     * Address read from the arguments. When it is null, onViewCreated shows the error state and
     * sends no order request.
     */
    private ResolvedAddressEntity mAddressEntity;
    /**
     * Opened lazily on the first notification sound and reused after that. It is closed only in
     * onDestroy.
     */
    private AssetFileDescriptor mNotifySound;
    private Vibrator mVibrator;
    /**
     * Created lazily by notifyPlaySound and released in onPause, so the next sound after a pause
     * builds a new player.
     */
    private MediaPlayer mPlayer;
    /**
     * The order exactly as it was sent. On a successful apply it is merged with the car offer and
     * saved locally.
     */
    private TaxiOrderEntity mLastOrder;
    /**
     * Car offer from the latest successful poll. It stays null until a poll succeeds and is
     * cleared whenever a new order is sent; apply and reject only reach the server when it is set.
     */
    private TaxiCarEntity mLastCarEntity;
    private OnTaxiOrderFragmentListener mOnTaxiOrderFragmentListener;
    /**
     * Order id taken from the order response. Each retried poll reuses it because the retry paths
     * have no other source for the id.
     */
    private long mPollingOrderId;
    /**
     * Counts down on each failed poll and on each retried non-final result. When it reaches 0,
     * polling stops with the error text.
     */
    private int mPollRepeats = MAX_POLL_REPEATS;
    /**
     * Position from the arguments, stored with the saved local order.
     */
    private LatLng mStreetPos;
    private LocalTaxiOrderDaoWrapper mOrderWrapper;

    public static TaxiOrderFragment newInstance(ResolvedAddressEntity street, LatLng streetPos) {
        TaxiOrderFragment fragment = new TaxiOrderFragment();
        Bundle args = new Bundle();
        args.putSerializable(STREET_EXTRA, street);
        args.putParcelable(STREET_POS_EXTRA, streetPos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The application context is passed to the DAO wrapper and the vibrator lookup.
        Context ctx = getActivity().getApplicationContext();
        Bundle args = getArguments();
        if (args != null) {
            mAddressEntity = (ResolvedAddressEntity) args.getSerializable(STREET_EXTRA);
            mStreetPos = args.getParcelable(STREET_POS_EXTRA);
        }
        mOrderWrapper = LocalTaxiOrderDaoWrapperImpl.newInstance(ctx);
        mVibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.taxi_order_fragment, container, false);
        // The toolbar only becomes the action bar while an activity is attached. The 4 dp
        // elevation is converted to pixels first.
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ViewCompat.setElevation(toolbar, Dimms.dpToPx(4.0F));
        }
        return root;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        mApply.setOnClickListener(this);
        mReject.setOnClickListener(this);

        // The screen starts in the "in progress" state before the request goes out. A missing
        // address switches it straight to the error state.
        setProgressVisible(true);
        setApplyButtonVisible(false);
        setRejectButtonVisible(true);
        setOrderTextInactive(getString(R.string.taxi_order_progress));

        if (mAddressEntity != null) {
            sendOrderRequest(mAddressEntity);
        } else {
            setProgressVisible(false);
            setApplyButtonVisible(false);
            setRejectButtonVisible(true);
            setOrderTextInactive(getString(R.string.taxi_order_error));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        adjustActionBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        SpiceManager spiceManager = getSpiceManager();
        // Re-attaches an info listener to a pending TaxiCarEntity request if one exists, so a poll
        // already running still delivers its result here. When nothing is pending,
        // onRequestNotFound does nothing.
        spiceManager.addListenerIfPending(TaxiCarEntity.class, null, new TaxiOrderInfoListener());
    }

    @Override
    public void onPause() {
        // The player is stopped if it is playing and always released, so no media resources are
        // held while paused.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A poll still scheduled would run after the screen is gone.
        mScheduler.removeCallbacksAndMessages(null);
        // Close errors are ignored because the fragment is being destroyed anyway.
        if (mNotifySound != null) {
            try {
                mNotifySound.close();
            } catch (IOException ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Context ctx = getBaseActivity().getApplicationContext();
        // Both buttons need a fragment listener. Without one, clicks have no effect.
        if (R.id.accept_button == id && mOnTaxiOrderFragmentListener != null) {
            // Apply acts only once a car offer exists. The screen goes back to the progress state,
            // and ApplyListener decides the next state.
            if (mLastCarEntity != null) {
                setProgressVisible(true);
                setApplyButtonVisible(false);
                setRejectButtonVisible(true);
                setOrderTextInactive(getString(R.string.taxi_order_apply_progress));
                long orderId = mLastCarEntity.getOrderId();
                String uuid = mLastCarEntity.getSearchId();
                execute(new TaxiApplyOrderRequest(ctx, orderId, uuid), new ApplyListener());
                sendTaxiEvent(R.string.ga_taxi_apply);
            }
        } else if (R.id.reject_button == id && mOnTaxiOrderFragmentListener != null) {
            // With an offer, the reject request is fire-and-forget because it has no listener.
            // Without an offer, the only cleanup is cancelling scheduled polls. In both cases the
            // fragment listener is told about the rejection.
            if (mLastCarEntity != null) {
                long orderId = mLastCarEntity.getOrderId();
                String uuid = mLastCarEntity.getSearchId();
                execute(new TaxiRejectOrderRequest(ctx, orderId, uuid), null);
                sendTaxiEvent(R.string.ga_taxi_reject);
            } else {
                mScheduler.removeCallbacksAndMessages(null);
            }

            mOnTaxiOrderFragmentListener.onTaxiOrderFragmentReject();
        }
    }

    public void setOnTaxiOrderFragmentListener(OnTaxiOrderFragmentListener l) {
        mOnTaxiOrderFragmentListener = l;
    }

    /**
     * Active style: primary text color and a clock icon. The notice line shows the second
     * argument, which the poll listener fills with the car's estimated arrival text.
     */
    protected void setOrderText(String text, String eat) {
        BaseActivity activity = getBaseActivity();
        mOrderText.setText(text);
        mOrderText.setTextColor(ContextCompat.getColor(activity, R.color.primary_text));
        mOrderIcon.setText(R.string.icon_clock);
        mOrderNotice.setText(eat);
    }

    /**
     * Inactive style: secondary text color and a cross icon. The notice resets to the order title.
     */
    protected void setOrderTextInactive(String text) {
        BaseActivity activity = getBaseActivity();
        mOrderText.setText(text);
        mOrderText.setTextColor(ContextCompat.getColor(activity, R.color.secondary_text));
        mOrderIcon.setText(R.string.icon_times_circle);
        mOrderNotice.setText(R.string.taxi_order_title);
    }

    /**
     * The progress indicator and the icon take turns in the same spot. Hidden views are made
     * invisible, not gone, so the layout does not shift.
     */
    protected void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            Views.setVisible(mOrderProgress);
            Views.setInvisible(mOrderIcon);
        } else {
            Views.setInvisible(mOrderProgress);
            Views.setVisible(mOrderIcon);
        }
    }

    /**
     * Hidden button containers are set to gone, so they take no space in the layout.
     */
    protected void setApplyButtonVisible(boolean isVisible) {
        if (isVisible) {
            Views.setVisible(mApplyContainer);
        } else {
            Views.setGone(mApplyContainer);
        }
    }

    protected void setRejectButtonVisible(boolean isVisible) {
        if (isVisible) {
            Views.setVisible(mRejectContainer);
        } else {
            Views.setGone(mRejectContainer);
        }
    }

    /**
     * The title depends on whether the root drawer is visible.
     */
    protected void adjustActionBar() {
        ActionBar actionBar = getBaseActivity().getSupportActionBar();

        boolean isDrawerVisible = isRootDrawerVisible();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (isDrawerVisible) {
                actionBar.setTitle(R.string.mintpay);
            } else {
                actionBar.setTitle(R.string.taxi);
            }
        }
    }

    /**
     * Builds the order from the address and stored settings. The name falls back to the "unknown"
     * string, and a fixed number is sent when no phone is stored. Building index, section index
     * and comment are set only when non-empty. Payable is set only to false, when the setting asks
     * for it; otherwise the entity keeps its own value.
     */
    protected void sendOrderRequest(ResolvedAddressEntity entity) {
        Context ctx = getBaseActivity().getApplicationContext();
        Storage storage = getStorage();
        String phone = storage.getUserMobilePhone();
        String name = getString(R.string.unknown);
        if (!Strs.isNullOrEmpty(storage.getUserLocalName())) {
            name = storage.getUserLocalName();
        }

        if (Strs.isNullOrEmpty(phone)) {
            phone = "+3752500000000"; // just a dummy phone number
        }
        TaxiOrderEntity order = new TaxiOrderEntity();
        order.setStreet(entity.getStreetTitle());
        order.setStreetType(entity.getResolvedType());
        order.setBuilding(entity.getBuilding());
        order.setName(name);
        order.setPhone(phone);
        order.setServiceType(storage.getTaxiCarType());

        String buildingIdx = entity.getBuildingIndex();
        String sectionIdx = entity.getBuildingSectionIndex();
        String comment = storage.getTaxiComment();

        if (!Strs.isNullOrEmpty(buildingIdx)) {
            order.setBuildingIndex(buildingIdx);
        }
        if (!Strs.isNullOrEmpty(sectionIdx)) {
            order.setBuildingSectionIndex(sectionIdx);
        }
        if (!Strs.isNullOrEmpty(comment)) {
            order.setComment(comment);
        }
        if (storage.isTaxiSearchNotPayable()) {
            order.setPayable(false);
        }
        // The order is recorded and any previous offer is cleared before sending, so apply or
        // reject cannot act on a car from an earlier search.
        mLastOrder = order;
        mLastCarEntity = null;
        execute(new TaxiOrderRequest(ctx, order), new TaxiOrderListener());
        sendTaxiEvent(R.string.ga_taxi_search);
    }

    /**
     * Posts a single info request after the delay. Pending posts are dropped in onDestroy, and on
     * reject when there is no offer.
     */
    protected void scheduleOrderPoll(final Context ctx, final long orderId) {
        mScheduler.postDelayed(() -> {
            execute(new TaxiOrderInfoRequest(ctx, orderId), new TaxiOrderInfoListener());
        }, ORDER_POLL_DELAY);
    }

    protected void notifyVibrate() {
        // Vibration is skipped on devices without a vibrator.
        if (mVibrator != null && mVibrator.hasVibrator()) {
            mVibrator.vibrate(NOTIFY_VIBRATE_LENGTH);
        }
    }

    protected void notifyPlaySound() {
        // An IOException anywhere in this method just skips the sound.
        AssetManager assets = getBaseActivity().getAssets();

        try {
            if (mNotifySound == null) {
                mNotifySound = assets.openFd(NOTIFY_SOUND);
            }
            // The asset lives inside the package file, so the player needs the descriptor together
            // with its start offset and length.
            FileDescriptor desc = mNotifySound.getFileDescriptor();
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
            } else if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            // reset returns a reused player to its idle state, which setDataSource requires.
            // prepare is synchronous, so start follows directly.
            mPlayer.reset();
            mPlayer.setDataSource(desc, mNotifySound.getStartOffset(), mNotifySound.getLength());
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException ignored) {
        }
    }

    /**
     * Sends an analytics event using the taxi category and the given action string. Nothing is
     * sent while the fragment is detached.
     */
    protected void sendTaxiEvent(int actionResId) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            Tracker tracker = activity.getAppTracker();
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(
                    getString(R.string.ga_taxi_category),
                    getString(actionResId));
            tracker.send(builder.build());
        }
    }

    // Listeners
    public interface OnTaxiOrderFragmentListener {
        /**
         * Called after a successful apply, once the local save task has finished.
         */
        void onTaxiOrderFragmentApply();

        void onTaxiOrderFragmentReject();
    }

    /**
     * Handles the initial order response. Only a successful response with a non-zero order id
     * starts polling; anything else shows the error state. The id is stored before this check.
     */
    private class TaxiOrderListener implements RequestListener<TaxiOrderStatusEntity> {

        @Override
        public void onRequestFailure(SpiceException ex) {
            setProgressVisible(false);
            setApplyButtonVisible(false);
            setRejectButtonVisible(true);
            setOrderTextInactive(getString(R.string.taxi_order_error));
        }

        @Override
        public void onRequestSuccess(TaxiOrderStatusEntity entity) {
            mPollingOrderId = entity.getOrderId();

            Context ctx = getBaseActivity().getApplicationContext();
            long orderId = entity.getOrderId();
            if (0L != orderId && entity.isSuccessful()) {
                scheduleOrderPoll(ctx, orderId);
            } else {
                setProgressVisible(false);
                setApplyButtonVisible(false);
                setRejectButtonVisible(true);
                setOrderTextInactive(getString(R.string.taxi_order_error));
            }
        }
    }

    private class TaxiOrderInfoListener implements PendingRequestListener<TaxiCarEntity> {

        @Override
        public void onRequestFailure(SpiceException ex) {
            // The failure path spends the same budget as retried results. For example, with one
            // repeat left the count drops to 0 and one more poll is scheduled; if that poll fails
            // too, the error state shows.
            if (mPollRepeats <= 0) {
                setProgressVisible(false);
                setApplyButtonVisible(false);
                setRejectButtonVisible(true);
                setOrderTextInactive(getString(R.string.taxi_order_error));
            } else {
                Context ctx = getBaseActivity().getApplicationContext();
                long orderId = mPollingOrderId;
                mPollRepeats--;
                scheduleOrderPoll(ctx, orderId);
            }
        }

        @Override
        public void onRequestNotFound() {
        }

        /**
         * Picks the next state from the result. A successful result shows the offer. An ext result
         * of 5 shows the not-found state. Any other non-zero ext result retries while the budget
         * lasts. Zero, or a spent budget, shows the error state.
         */
        @Override
        public void onRequestSuccess(TaxiCarEntity entity) {
            Context ctx = getBaseActivity().getApplicationContext();
            final int extResult = entity.getExtResult();
            if (entity.isSuccessful()) {
                mLastCarEntity = entity;
                setProgressVisible(false);
                setApplyButtonVisible(true);
                setRejectButtonVisible(true);
                // Sound and vibration play only when the user has turned on taxi notifications.
                if (getStorage().isTaxiNotify()) {
                    notifyPlaySound();
                    notifyVibrate();
                }
                setOrderText(entity.toSimpleString(), entity.eatToString(ctx));
            } else if (extResult == 5) {
                setProgressVisible(false);
                setApplyButtonVisible(false);
                setRejectButtonVisible(true);
                setOrderTextInactive(getString(R.string.taxi_order_not_found));

                Storage storage = getStorage();
                // The explanatory dialog appears once at most, because the shown flag is stored in
                // Storage.
                if (!storage.isTaxiNotFoundNoticeShown()) {
                    String title = getString(R.string.taxi_not_found_title);
                    String message = getString(R.string.taxi_not_found_notice);
                    SimpleDialogFragment.show(TaxiOrderFragment.this, title, message, null, true);
                    storage.setTaxiNotFoundNoticeShown(true);
                }
            } else if (extResult != 0 && mPollRepeats > 0) {
                // Like the failure path, this retry reuses the stored order id and spends one unit
                // of the budget.
                long orderId = mPollingOrderId;
                mPollRepeats--;
                scheduleOrderPoll(ctx, orderId);
            } else {
                setProgressVisible(false);
                setApplyButtonVisible(false);
                setRejectButtonVisible(true);
                setOrderTextInactive(getString(R.string.taxi_order_error));
            }
        }
    }

    /**
     * Handles the apply response. On success it schedules the arrival notification, saves the
     * order locally and notifies the listener. On failure it shows the apply error state.
     */
    class ApplyListener implements RequestListener<TaxiOrderStatusEntity> {

        private ApplyListener() {
        }

        @Override
        public void onRequestFailure(SpiceException ex) {
            setProgressVisible(false);
            setApplyButtonVisible(false);
            setRejectButtonVisible(true);
            setOrderTextInactive(getString(R.string.taxi_order_apply_error));
        }

        @Override
        public void onRequestSuccess(TaxiOrderStatusEntity entity) {
            if (entity.isSuccessful()) {
                String nTitle = getString(R.string.taxi_arrived_notify_title);
                String msgFmt = getString(R.string.taxi_arrived_notify_msg_fmt);
                // The arrival message is built from the car's short description.
                String nMsg = String.format(msgFmt, mLastCarEntity.toSimpleString());
                // The arrival delay converts minutes to milliseconds. For example, 7 minutes gives
                // 7 × 60 × 1000 = 420000 ms.
                long delay = mLastCarEntity.getEatMinutes() * 60 * 1000;
                LocalNotifyReceiver.schedule(getBaseActivity().getApplicationContext(), nTitle, nMsg, delay);

                UserEntity user = getStorage().getUserEntity();
                // Combines the sent order, the accepted car, the street position and the current
                // user into one local record.
                LocalTaxiOrderEntity order = LocalTaxiOrderEntity.merge(
                        mLastOrder, mLastCarEntity, mStreetPos, user);
                // The fragment listener is notified from the continuation of the save task, after
                // the save has finished.
                mOrderWrapper.saveAsync(order).continueWith((task) -> {
                    mOnTaxiOrderFragmentListener.onTaxiOrderFragmentApply();
                    return null;
                });
            } else {
                // An unsuccessful response reuses the failure UI. The null exception is harmless
                // because onRequestFailure never reads it.
                onRequestFailure(null);
            }
        }
    }
}
