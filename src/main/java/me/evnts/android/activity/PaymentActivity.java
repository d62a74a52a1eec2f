/*
 * Runs a product purchase. Prices are loaded first. Then either a transfer is created at once
 * (card-link mode, hrc booking), or the user picks a listed price and possibly a schedule slot, or
 * types a manual amount. Every path posts a CreateTransferRequest, and its TransferListener shows
 * a TransferFragment. A redirect from that fragment opens AssistWebViewFragment, and its result
 * sends the last transfer number to TransfersService. onCreate must fill the fields from the
 * extras before the prices request, because setUpInitialState reads them only once the prices
 * arrive. Taxi orders also get the transfer number saved locally, or are marked partially
 * completed when cash is chosen.
 */
package me.evnts.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.RelativeLayout;

import bolts.Continuation;
import bolts.Task;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import java.math.BigDecimal;

import me.evnts.android.R;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.entity.CurrencyEntity;
import me.evnts.android.entity.IaEntity;
import me.evnts.android.entity.PurchaseEntity;
import me.evnts.android.entity.ReceiptTransferEntity;
import me.evnts.android.entity.ext.hrc.HrcQueryEntity;
import me.evnts.android.entity.ext.hrc.HrcSpotEntity;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.entity.product.PriceEntity;
import me.evnts.android.entity.product.ProductEntity;
import me.evnts.android.entity.product.ScheduleLayoutEntity;
import me.evnts.android.entity.receipt.AssistTransferEntity;
import me.evnts.android.fragment.AssistWebViewFragment;
import me.evnts.android.fragment.ManualPriceFragment;
import me.evnts.android.fragment.PricesListFragment;
import me.evnts.android.fragment.ScheduleListFragment;
import me.evnts.android.fragment.TransferFragment;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.get.PricesRequest;
import me.evnts.android.net.request.post.CreateTransferRequest;
import me.evnts.android.service.TransfersService;
import me.evnts.android.storage.db.dao.wrapper.LocalTaxiOrderDaoWrapper;
import me.evnts.android.storage.db.dao.wrapper.impl.LocalTaxiOrderDaoWrapperImpl;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;

import org.apache.commons.lang3.ArrayUtils;

public class PaymentActivity extends BaseActivity
        implements
        PricesListFragment.OnPriceSelectedListener,
        TransferFragment.OnTransferActionListener,
        AssistWebViewFragment.OnAssistWebViewFragmentListener,
        ManualPriceFragment.OnManualPriceActionListener,
        ScheduleListFragment.OnScheduleSelectedListener {

    /**
     * Intent extra keys written by the static start methods and read back in onCreate; a start
     * method that omits a key leaves the matching field at its default value or null.
     */
    private static final String PRODUCT_ID_EXTRA = "product_id_extra_key";

    private static final String PRODUCT_TITLE_EXTRA = "product_title_extra_key";

    private static final String PRODUCT_EXTRA = "product_extra_key";

    private static final String MANUAL_PRICE_EXTRA = "manual_price_extra_key";

    private static final String ASSIST_CARD_LINK_MODE = "assist_card_link_mode_key";

    private static final String TAXI_ORDER_EXTRA = "taxi_order_extra_key";

    private static final String HRC_QUERY_EXTRA = "hrc_query_extra_key";

    private static final String HRC_SPOT_EXTRA = "hrc_spot_extra_key";

    /**
     * Product whose prices are requested and which every PurchaseEntity names; in hrc mode
     * onCreate overwrites it with the query's product id.
     */
    private long mProductId;

    private String mProductTitle;

    /**
     * Price kept by onPriceSelected so that onScheduleSelected can still build the purchase after
     * the extra schedule step.
     */
    private PriceEntity mSelectedPrice;

    /**
     * Set only by start(Context, ProductEntity); its schedule layouts decide whether
     * onPriceSelected shows a schedule list.
     */
    private ProductEntity mProductEntity;

    /**
     * The manual amount screen appears only when this is true and the fetched price list is empty.
     */
    private boolean mManualPriceEnabled;

    /**
     * When true, setUpInitialState skips the price UI, and a web view result triggers a refund
     * instead of a refresh.
     */
    private boolean mAssistCardLinkMode;

    /**
     * Non-null only when started for a taxi order; it enables saving the transfer number and the
     * cash option.
     */
    private LocalTaxiOrderEntity mTaxiOrderEntity;

    /**
     * When non-null, this and mHrcSpotEntity supply the product id, title and amount, and the
     * price UI is skipped.
     */
    private HrcQueryEntity mHrcQueryEntity;

    private HrcSpotEntity mHrcSpotEntity;

    @InjectView(R.id.content)
    @Content
    private RelativeLayout mContent;

    @InjectView(R.id.progress)
    @Progress
    private View mProgress;

    /**
     * Local taxi order storage, used for the async transfer-number update and the status update.
     */
    private LocalTaxiOrderDaoWrapper mOrderWrapper;

    /**
     * Inner number of the latest created transfer; while null or empty,
     * onAssistWebViewFragmentRenderResult starts no service.
     */
    private String mLastTransferNumber;

    /**
     * Product id comes from a string resource parsed with Long.valueOf, so a non-numeric resource
     * throws NumberFormatException here; manual price is off.
     */
    public static void startCardLink(Context ctx) {
        long id = Long.valueOf(ctx.getString(R.string.assist_card_link_product_id));
        String title = ctx.getString(R.string.card_link_title);
        Intent intent = new Intent(ctx, PaymentActivity.class);
        intent.putExtra(PRODUCT_ID_EXTRA, id);
        intent.putExtra(PRODUCT_TITLE_EXTRA, title);
        intent.putExtra(MANUAL_PRICE_EXTRA, false);
        intent.putExtra(ASSIST_CARD_LINK_MODE, true);
        ctx.startActivity(intent);
    }

    /**
     * Generic entry; isManualPrices only matters if the server later returns no prices.
     */
    public static void start(Context ctx, long productId, String productTitle, boolean isManualPrices) {
        Intent intent = new Intent(ctx, PaymentActivity.class);
        intent.putExtra(PRODUCT_ID_EXTRA, productId);
        intent.putExtra(PRODUCT_TITLE_EXTRA, productTitle);
        intent.putExtra(MANUAL_PRICE_EXTRA, isManualPrices);
        ctx.startActivity(intent);
    }

    /**
     * Only entry that passes the whole entity, so the schedule step in onPriceSelected is
     * reachable only from here.
     */
    public static void start(Context ctx, ProductEntity productEntity) {
        Intent intent = new Intent(ctx, PaymentActivity.class);
        intent.putExtra(PRODUCT_ID_EXTRA, productEntity.getId());
        intent.putExtra(PRODUCT_EXTRA, productEntity);
        intent.putExtra(PRODUCT_TITLE_EXTRA, productEntity.getTitle());
        intent.putExtra(MANUAL_PRICE_EXTRA, false);
        ctx.startActivity(intent);
    }

    /**
     * Manual prices are forced on, so a product with no prices leads to manual amount entry, with
     * the fragment told that a taxi order exists.
     */
    public static void start(Context ctx, long productId, String productTitle, LocalTaxiOrderEntity orderEntity) {
        Intent intent = new Intent(ctx, PaymentActivity.class);
        intent.putExtra(PRODUCT_ID_EXTRA, productId);
        intent.putExtra(PRODUCT_TITLE_EXTRA, productTitle);
        intent.putExtra(MANUAL_PRICE_EXTRA, true);
        intent.putExtra(TAXI_ORDER_EXTRA, orderEntity);
        ctx.startActivity(intent);
    }

    /**
     * Passes no product id or title; onCreate derives both from the hrc entities.
     */
    public static void start(Context ctx, HrcQueryEntity hrcQueryEntity, HrcSpotEntity hrcSpotEntity) {
        Intent intent = new Intent(ctx, PaymentActivity.class);
        intent.putExtra(HRC_QUERY_EXTRA, hrcQueryEntity);
        intent.putExtra(HRC_SPOT_EXTRA, hrcSpotEntity);
        intent.putExtra(MANUAL_PRICE_EXTRA, true);
        ctx.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_activity);
        Context ctx = getApplicationContext();
        ActionBar actionBar = getSupportActionBar();
        Bundle extras = getIntent().getExtras();
        mOrderWrapper = LocalTaxiOrderDaoWrapperImpl.newInstance(ctx);
        // Reset before reading extras, so an intent without the card-link key runs in normal mode.
        mAssistCardLinkMode = false;
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A null indicator makes the action bar use the theme's default up arrow.
            actionBar.setHomeAsUpIndicator(null);
        }
        // Without extras every field keeps its default, so the prices request below is sent for
        // product id 0.
        if (extras != null) {
            mProductId = extras.getLong(PRODUCT_ID_EXTRA);
            mProductTitle = extras.getString(PRODUCT_TITLE_EXTRA);
            mManualPriceEnabled = extras.getBoolean(MANUAL_PRICE_EXTRA, false);
            mAssistCardLinkMode = extras.getBoolean(ASSIST_CARD_LINK_MODE, false);
            mTaxiOrderEntity = (LocalTaxiOrderEntity) extras.getSerializable(TAXI_ORDER_EXTRA);
            mProductEntity = (ProductEntity) extras.getSerializable(PRODUCT_EXTRA);
            mHrcQueryEntity = (HrcQueryEntity) extras.getSerializable(HRC_QUERY_EXTRA);
            mHrcSpotEntity = (HrcSpotEntity) extras.getSerializable(HRC_SPOT_EXTRA);
            // The hrc data overrides any product id or title; an empty spot title falls back to
            // the generic purchase string.
            if (mHrcQueryEntity != null) {
                mProductId = mHrcQueryEntity.getProductId();
                mProductTitle = Strs.isNullOrEmpty(mHrcSpotEntity.getTitle())
                        ? getString(R.string.purchase) : mHrcSpotEntity.getTitle();
            }
        }
        // Progress stays visible until PricesListener calls showFailure or setUpInitialState.
        setState(States.PROGRESS);
        execute(new PricesRequest(ctx, mProductId), new PricesListener());
    }

    /**
     * If the parent activity belongs to another task, a new back stack is built from its declared
     * parents; otherwise the activity navigates up inside the current task. Returning true marks
     * the navigation as handled.
     */
    @Override public boolean onNavigateUpTo() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackBuilder b = TaskStackBuilder.create(this);
            b.addNextIntentWithParentStack(upIntent);
            b.startActivities();
        } else {
            NavUtils.navigateUpTo(this, upIntent);
        }
        return true;
    }

    /**
     * With a product entity that has schedule layouts, the price is kept and the transfer waits
     * for onScheduleSelected. Otherwise the transfer is created at once.
     */
    @Override public void onPriceSelected(PriceEntity entity) {
        // Saved before branching, because the schedule branch only finishes later in
        // onScheduleSelected.
        mSelectedPrice = entity;
        IaEntity<ScheduleLayoutEntity> schedules = mProductEntity != null ? mProductEntity.getScheduleLayouts() : null;
        // Null layouts and an empty item array both fall through to creating the transfer
        // directly.
        if (schedules != null && ArrayUtils.isNotEmpty(schedules.getItems())) {
            ScheduleListFragment fr = ScheduleListFragment.newInstance(mProductEntity, entity);
            fr.setScheduleSelectedListener(this);
            replaceFragmentSimple(R.id.content, fr, true);
        } else {
            setState(States.PROGRESS);
            Context ctx = getApplicationContext();
            PurchaseEntity purchaseEntity = new PurchaseEntity();
            purchaseEntity.setProductId(mProductId);
            purchaseEntity.setPriceId(entity.getId());
            // The price's currency value goes through CurrencyEntity, and only its code is sent.
            purchaseEntity.setCurrency(new CurrencyEntity(entity.getCurrency()).getCode());
            CreateTransferRequest request = new CreateTransferRequest(ctx, purchaseEntity);
            execute(request, new TransferListener());
        }
    }

    /**
     * Builds the same purchase as the direct branch of onPriceSelected plus scheduledAt; it relies
     * on mSelectedPrice having been set there first.
     */
    @Override public void onScheduleSelected(String scheduledAt) {
        setState(States.PROGRESS);
        Context ctx = getApplicationContext();
        PurchaseEntity purchaseEntity = new PurchaseEntity();
        purchaseEntity.setProductId(mProductId);
        purchaseEntity.setPriceId(mSelectedPrice.getId());
        purchaseEntity.setCurrency(new CurrencyEntity(mSelectedPrice.getCurrency()).getCode());
        purchaseEntity.setScheduledAt(scheduledAt);
        CreateTransferRequest request = new CreateTransferRequest(ctx, purchaseEntity);
        execute(request, new TransferListener());
    }

    /**
     * A manual purchase sends an amount instead of a price id, with a fixed currency code.
     */
    @Override public void onManualPriceSet(BigDecimal amount) {
        setState(States.PROGRESS);
        PurchaseEntity purchaseEntity = new PurchaseEntity();
        purchaseEntity.setProductId(mProductId);
        purchaseEntity.setAmount(amount);
        purchaseEntity.setCurrency("BYR");
        Context ctx = getApplicationContext();
        CreateTransferRequest request = new CreateTransferRequest(ctx, purchaseEntity);
        execute(request, new TransferListener());
    }

    /**
     * No transfer is created for cash: the order's local status is updated, then the activity
     * finishes on the UI thread. continueWith runs even if the update failed, so it finishes
     * either way.
     */
    @Override public void onCashMethodSet() {
        setState(States.PROGRESS);
        mOrderWrapper.updateLocalStatusAsync(mTaxiOrderEntity.getId(), LocalTaxiOrderEntity.LOCAL_STATUS_PARTIALLY_COMPLETED)
                .continueWith(new Continuation<Integer, Object>() {
                    @Override public Object then(Task<Integer> task) throws Exception {
                        finish();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * showTransfer leaves the progress state on, and it is cleared only here, once the fragment
     * reports that it has drawn the transfer.
     */
    @Override public void onTransferRendered(ReceiptTransferEntity transfer) {
        setState(States.NORMAL);
    }

    /**
     * The payment page URL replaces the content inside the activity's web view fragment.
     */
    @Override public void onTransferRedirect(String url) {
        AssistWebViewFragment fragment = AssistWebViewFragment.newInstance(url);
        fragment.setWebViewFragmentListener(this);
        replaceFragmentSimple(R.id.content, fragment, true);
    }

    /**
     * Called when the web view reports a result; the chosen service intent (refund in card-link
     * mode, refresh otherwise) is keyed by the transfer number saved in TransferListener.
     */
    @Override public void onAssistWebViewFragmentRenderResult() {
        if (!Strs.isNullOrEmpty(mLastTransferNumber)) {
            Context ctx = getApplicationContext();
            Intent intent;
            if (mAssistCardLinkMode) {
                intent = TransfersService.intentRefund(ctx, mLastTransferNumber);
            } else {
                intent = TransfersService.intentRefresh(ctx, mLastTransferNumber);
            }
            startService(intent);
        }
    }

    @Override public void onAssistWebViewFragmentClose() {
        popFragmentFromDefaultStack();
    }

    /**
     * Shared failure path for both listeners: it leaves progress and shows a long Snackbar with
     * the message ResponseHelper derives from the exception.
     */
    protected void showFailure(SpiceException spiceException) {
        setState(States.NORMAL);
        ResponseHelper.NetError error = ResponseHelper.handleSpiceException(spiceException, this);
        Snackbar.make(mContent, error.getMessage(), Snackbar.LENGTH_LONG).show();
    }

    /**
     * The transfer fragment replaces whatever is in the content area, and this activity becomes
     * its action listener for cash, redirect and render events.
     */
    protected void showTransfer(ReceiptTransferEntity entity) {
        TransferFragment transferFragment = TransferFragment.newInstance(entity, true);
        transferFragment.setTransferActionListener(this);
        replaceFragmentSimple(R.id.content, transferFragment, false);
    }

    /**
     * Runs only after prices load. In card-link and hrc mode the fetched prices are ignored and a
     * transfer is requested immediately; otherwise a price UI is chosen.
     */
    protected void setUpInitialState(final PriceEntity[] entities) {
        boolean isEmptyPrices = ArrayUtils.isEmpty(entities);
        Fragment fragment;
        if (mAssistCardLinkMode) {
            setTitle(mProductTitle);
            setState(States.PROGRESS);
            Context ctx = getApplicationContext();
            PurchaseEntity purchaseEntity = new PurchaseEntity();
            purchaseEntity.setProductId(mProductId);
            // Price id is parsed from a string resource, like the product id in startCardLink.
            purchaseEntity.setPriceId(Long.valueOf(ctx.getString(R.string.assist_card_link_price_id)));
            purchaseEntity.setCurrency("BYR");
            CreateTransferRequest request = new CreateTransferRequest(ctx, purchaseEntity);
            execute(request, new TransferListener());
        } else if (mHrcQueryEntity != null) {
            setTitle(getString(R.string.purchase));
            setState(States.PROGRESS);
            PurchaseEntity purchaseEntity = new PurchaseEntity();
            purchaseEntity.setProductId(mProductId);
            // The amount is the spot's total, so the user never chooses a price.
            purchaseEntity.setAmount(mHrcSpotEntity.getTotalAmount());
            purchaseEntity.setCurrency("BYR");
            Context ctx = getApplicationContext();
            CreateTransferRequest request = new CreateTransferRequest(ctx, purchaseEntity);
            execute(request, new TransferListener());
        } else {
            // E.g. manual enabled with 0 prices gives ManualPriceFragment, but manual enabled with
            // 2 prices still gives the price list.
            if (mManualPriceEnabled && isEmptyPrices) {
                ManualPriceFragment priceFragment = ManualPriceFragment.newInstance(mTaxiOrderEntity != null);
                priceFragment.setManualPriceActionListener(this);
                fragment = priceFragment;
            } else {
                PricesListFragment priceFragment = PricesListFragment.newInstance(mProductId);
                priceFragment.setOnPriceSelectedListener(this);
                fragment = priceFragment;
            }
            replaceFragmentSimple(R.id.content, fragment);
            setTitle(mProductTitle);
            setState(States.NORMAL);
        }
    }

    /**
     * Mutates the held taxi order and persists it asynchronously; callers must ensure
     * mTaxiOrderEntity is non-null.
     */
    protected Task<Integer> updateCurrentLocalTaxiOrderTransfer(String transferNumber) {
        mTaxiOrderEntity.setTransferNumber(transferNumber);
        return mOrderWrapper.updateAsync(mTaxiOrderEntity);
    }

    /**
     * Feeds the initial prices request into setUpInitialState or showFailure.
     */
    private class PricesListener implements RequestListener<PriceEntity[]> {
        @Override public void onRequestFailure(SpiceException spiceException) {
            showFailure(spiceException);
        }

        @Override public void onRequestSuccess(PriceEntity[] priceEntities) {
            setUpInitialState(priceEntities);
        }
    }

    /**
     * Shared by every transfer-creating path in this activity.
     */
    class TransferListener implements RequestListener<AssistTransferEntity> {
        @Override public void onRequestFailure(SpiceException spiceException) {
            showFailure(spiceException);
        }

        @Override public void onRequestSuccess(AssistTransferEntity assistTransferEntity) {
            final ReceiptTransferEntity transfer = assistTransferEntity.getTransfer();
            if (transfer != null) {
                // Stored before any UI change, so a later web view result can refund or refresh
                // this transfer.
                mLastTransferNumber = transfer.getInnerNumber();
            }
            // For taxi orders the fragment waits until the order has been saved with the transfer
            // number; continueWith shows it on the UI thread even if saving failed.
            if (transfer != null && mTaxiOrderEntity != null) {
                updateCurrentLocalTaxiOrderTransfer(transfer.getInnerNumber())
                        .continueWith(new Continuation<Integer, Object>() {
                            @Override public Object then(Task<Integer> task) throws Exception {
                                showTransfer(transfer);
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR);
            } else {
                showTransfer(transfer);
            }
        }
    }
}
