/*
 * Shows one product's details and loads the product from the first source available. A taxi order
 * is resolved to a product id by its plate. Otherwise a bare id, taken directly or from a fixture,
 * triggers a product request, and a product passed in is drawn at once. Once the product is known,
 * ProductListener starts separate merchant, spot and price requests that each fill their own
 * section. Purchase and download buttons start disabled and are enabled only by later async
 * results: prices, the stored taxi order status, or a background check for the receipt file on
 * disk. The screen starts in the progress state and switches to normal when rendering ends or a
 * request fails. Clicks other than download go to a host listener set through
 * setEventFragmentClickListener.
 */
package me.evnts.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.Glide;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.activity.ReceiptActivity;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.dialog.ReceiptTypeDialog;
import me.evnts.android.dialog.SimpleDialogFragment;
import me.evnts.android.entity.CurrencyEntity;
import me.evnts.android.entity.SpotEntity;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.entity.ext.taxi.ResolvedProductIdEntity;
import me.evnts.android.entity.merchant.PublicMerchantEntity;
import me.evnts.android.entity.product.PriceEntity;
import me.evnts.android.entity.product.ProductEntity;
import me.evnts.android.entity.receipt.ReceiptEntity;
import me.evnts.android.listener.NopFailureRequestListener;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.ext.taxi.ResolveProductIdRequest;
import me.evnts.android.net.request.get.MerchantRequest;
import me.evnts.android.net.request.get.PricesRequest;
import me.evnts.android.net.request.get.ProductRequest;
import me.evnts.android.net.request.get.SpotRequest;
import me.evnts.android.service.ReceiptDownloadService;
import me.evnts.android.storage.Storage;
import me.evnts.android.storage.db.dao.wrapper.LocalTaxiOrderDaoWrapper;
import me.evnts.android.storage.db.dao.wrapper.impl.LocalTaxiOrderDaoWrapperImpl;
import me.evnts.android.util.Dates;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.Files;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Uris;
import me.evnts.android.util.Views;
import me.evnts.android.util.internal.ShortIdsCompat;
import me.evnts.android.view.SectionView;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One onClick serves every clickable view, but each section gets this fragment as its click
 * listener only after its data has loaded. Most clicks therefore never reach onClick with a null
 * entity.
 */
public class ProductFragment extends BaseFragment implements View.OnClickListener, ReceiptTypeDialog.OnReceiptTypeSetListener {

    /**
     * mContent also anchors every Snackbar this fragment shows.
     */
    @InjectView(R.id.content)
    @Content
    private View mContent;

    @InjectView(R.id.progress)
    @Progress
    private View mProgress;

    @InjectView(R.id.warning)
    private SectionView mWarning;

    @InjectView(R.id.poster)
    private ImageView mPoster;

    @InjectView(R.id.price)
    private TextView mPrice;

    @InjectView(R.id.purchase)
    private Button mPurchase;

    @InjectView(R.id.download)
    private Button mDownload;

    @InjectView(R.id.download_container)
    private View mDownloadContainer;

    @InjectView(R.id.place)
    private SectionView mSpot;

    @InjectView(R.id.date)
    private SectionView mDate;

    @InjectView(R.id.organizer)
    private SectionView mMerchant;

    @InjectView(R.id.description)
    private SectionView mDesc;

    /**
     * Rechecks the disk for the receipt file whenever a download-complete broadcast arrives. It
     * needs both the product and the receipt, because adjustDownloadButton reads the receipt's id.
     * It is registered in onResume and unregistered in onPause, so broadcasts sent while paused
     * are missed. The next resume does not recheck the file.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mProductEntity != null && mReceiptEntity != null) {
                adjustDownloadButton(mReceiptEntity);
            }
        }
    };

    /**
     * Argument keys written by the newInstance factories and read back in onCreate.
     */
    public static final String PRODUCT_ID_EXTRA = "product_id_extra_key";

    public static final String PRODUCT_EXTRA = "product_extra_key";

    public static final String RECEIPT_EXTRA = "receipt_extra_key";

    public static final String PRODUCT_TAXI_ORDER_EXTRA = "product_taxi_order_extra_key";

    public static final String PRODUCT_FIXTURE_EXTRA = "product_fixture_extra_key";

    /**
     * Null until a product is passed in or loaded. Share, the title and the receiver all check it
     * first.
     */
    private ProductEntity mProductEntity;

    private SpotEntity mSpotEntity;

    private PublicMerchantEntity mMerchantEntity;

    private LocalTaxiOrderEntity mTaxiOrderEntity;

    private ReceiptEntity mReceiptEntity;

    /**
     * Null when the receipt file is not on disk. It decides whether the download button starts a
     * download or opens the stored file.
     */
    private File mReceiptFile;

    private OnProductFragmentClickListener mListener;

    private LocalTaxiOrderDaoWrapper mOrderWrapper;

    /**
     * Zero means unknown. It is overwritten by the resolved taxi product id and again by the
     * loaded product's own id.
     */
    private long mProductId;

    /**
     * Poster used only for category 7 products that have no image URL.
     */
    private static final String FALLBACK_TRANSPORT_IMG = "http://images.example/tier3/31ca406ccbddcd9e7e72a5dabe176e07+original.jpeg";

    public ProductFragment() {

    }

    /**
     * Id-only entry: onViewCreated requests the product. An id of 0 matches no branch there, so
     * the screen stays in the progress state.
     */
    public static ProductFragment newInstance(final long product) {
        ProductFragment f = new ProductFragment();
        Bundle b = new Bundle();
        b.putLong(PRODUCT_ID_EXTRA, product);
        f.setArguments(b);
        return f;
    }

    /**
     * Taxi entry: the order's plate must be resolved to a product id before the product can be
     * requested.
     */
    public static ProductFragment newInstance(final LocalTaxiOrderEntity order) {
        ProductFragment f = new ProductFragment();
        Bundle b = new Bundle();
        b.putSerializable(PRODUCT_TAXI_ORDER_EXTRA, order);
        f.setArguments(b);
        return f;
    }

    /**
     * Fixture entry: onCreate extracts the product id from the fixture string.
     */
    public static ProductFragment newInstance(final String fixture) {
        ProductFragment f = new ProductFragment();
        Bundle b = new Bundle();
        b.putString(PRODUCT_FIXTURE_EXTRA, fixture);
        f.setArguments(b);
        return f;
    }

    public static ProductFragment newInstance(final ProductEntity product) {
        ProductFragment f = new ProductFragment();
        Bundle b = new Bundle();
        b.putSerializable(PRODUCT_EXTRA, product);
        f.setArguments(b);
        return f;
    }

    /**
     * The receipt may be null. A null stored under RECEIPT_EXTRA reads back as null, which gives
     * the same result as the single-argument factory.
     */
    public static ProductFragment newInstance(final ProductEntity product, @Nullable final ReceiptEntity receipt) {
        ProductFragment f = new ProductFragment();
        Bundle b = new Bundle();
        b.putSerializable(PRODUCT_EXTRA, product);
        b.putSerializable(RECEIPT_EXTRA, receipt);
        f.setArguments(b);
        return f;
    }

    /**
     * Copies every argument into fields before any view exists, so onViewCreated can choose its
     * load path from the fields alone.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if(b != null) {
            // 0 means no id was passed. onViewCreated and TaxiProductListener both treat 0 that
            // way. A fixture is a short id, whose first part is the product id.
            mProductId = b.getLong(PRODUCT_ID_EXTRA, ShortIdsCompat.extractProductId(b.getString(PRODUCT_FIXTURE_EXTRA)));
            mProductEntity = (ProductEntity) b.getSerializable(PRODUCT_EXTRA);
            mReceiptEntity = (ReceiptEntity) b.getSerializable(RECEIPT_EXTRA);
            mTaxiOrderEntity = (LocalTaxiOrderEntity) b.getSerializable(PRODUCT_TAXI_ORDER_EXTRA);
        }
        // Created on every screen, even without a taxi order. Only refreshLocalTaxiOrderIfSet uses
        // it.
        mOrderWrapper = LocalTaxiOrderDaoWrapperImpl.newInstance(getContext());
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the layout and makes its toolbar the support action bar with 4dp elevation. Without
     * a BaseActivity the toolbar is left unattached.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle state) {
        View v = inflater.inflate(R.layout.product_fragment, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        BaseActivity atv = getBaseActivity();
        if(atv != null) {
            atv.setSupportActionBar(toolbar);
            ViewCompat.setElevation(toolbar, Dimms.dpToPx(4.0F));
        }
        return v;
    }

    /**
     * The checks run in priority order. A taxi order wins over an id or a product. An id triggers
     * a request only when no product was passed in. A passed product is drawn synchronously
     * through the same ProductListener path. Only the download button gets its click listener
     * here.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // progress state
        setState(States.PROGRESS);
        Context ctx = getBaseActivity().getApplicationContext();
        mDownload.setOnClickListener(this);
        if(mTaxiOrderEntity != null) {
            String plate = mTaxiOrderEntity.getTaxiPlate();
            execute(new ResolveProductIdRequest(ctx, plate), new TaxiProductListener());
        } else if(0l != mProductId && mProductEntity == null) {
            execute(new ProductRequest(ctx, mProductId), new ProductListener());
        } else if(mProductEntity != null) {
            // product already passed in, render it without a request
            new ProductListener().onRequestSuccess(mProductEntity);
        }
    }

    /**
     * Registers the receiver on every resume, paired with the unregister in onPause. When the
     * product is already known, it rereads the stored taxi order so a status that changed while
     * the screen was away updates the purchase button.
     */
    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("me.evnts.intent.action.DOWNLOAD_COMPLETE");
        getActivity().registerReceiver(mDownloadReceiver, filter);
        if(mProductEntity != null) {
            refreshLocalTaxiOrderIfSet();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mDownloadReceiver);
        super.onPause();
    }

    /**
     * Rebuilds the title each time the menu is created. Share is hidden while the root drawer is
     * visible.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        adjustActionBar();
        inflater.inflate(R.menu.product_menu, menu);
        MenuItem share = menu.findItem(R.id.action_share);
        boolean isDrawerVisible = isRootDrawerVisible();
        share.setVisible(!isDrawerVisible);
    }

    /**
     * Returns true for both own items even when nothing happens. For example, share does nothing
     * before the product loads. The app-link item may pass a null product to the host listener.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean res = true;
        final int id = item.getItemId();

        if(R.id.action_share == id) {
            if(mProductEntity != null) {
                shareProduct(mProductEntity);
            }
        } else if(R.id.action_app_link_render == id) {
            if(mListener != null) {
                mListener.onProductAppLinkRenderClick(mProductEntity);
            }
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * Section clicks need a host listener. The download button works without one. With no local
     * file, the receipt type is fixed to MINT_TYPE when auto-download is on or ticket security is
     * off. Only with auto-download off and security on does the type dialog appear. With a file
     * present, the receipt opens directly.
     */
    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        Storage storage = getStorage();
        if(mListener != null) {
            if(R.id.organizer == id) {
                mListener.onProductMerchantClick(mMerchantEntity);
            } else if(R.id.place == id) {
                mListener.onProductSpotClick(mSpotEntity);
            } else if(R.id.purchase == id) {
                mListener.onProductPurchaseClick(mProductEntity, mTaxiOrderEntity);
            } else if(R.id.description == id) {
                mListener.onProductDescriptionClick(mProductEntity.getTitle(), mProductEntity.getDescription());
            }
        }

        if(R.id.download == id) {
            if(mReceiptFile == null) {
                if(storage.isTicketAutoDownloadOn() || !storage.isTicketSecurityOn()) {
                    onReceiptTypeSelected(null, ReceiptDownloadService.MINT_TYPE);
                } else {
                    ReceiptTypeDialog.show(this, this);
                }
            } else {
                ReceiptActivity.start(getBaseActivity(), mReceiptFile);
            }
        }
    }

    /**
     * Called directly with a null dialog, or by ReceiptTypeDialog after a choice. It reads
     * mReceiptEntity, which is safe only because the download container is shown only when a
     * receipt exists.
     */
    @Override
    public void onReceiptTypeSelected(ReceiptTypeDialog dialog, int type) {
        BaseActivity atv = getBaseActivity();
        long receiptId = mReceiptEntity.getId();
        Files.downloadReceipt(atv, type, receiptId);
    }

    /**
     * Without a listener, merchant, spot, purchase, description and app-link clicks do nothing.
     */
    public void setEventFragmentClickListener(final OnProductFragmentClickListener listener) {
        mListener = listener;
    }

    /**
     * Title choice: the app name while the drawer is visible, otherwise the product title, or a
     * generic events title before the product loads.
     */
    protected void adjustActionBar() {
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        boolean isDrawerVisible = isRootDrawerVisible();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if(isDrawerVisible) {
                actionBar.setTitle(R.string.mintpay);
            } else {
                if(mProductEntity == null) {
                    actionBar.setTitle(R.string.events);
                } else {
                    actionBar.setTitle(mProductEntity.getTitle());
                }
            }
        }
    }

    /**
     * Shares only the formatted title as plain text through a system chooser. startActivitySafe
     * launches the chooser.
     */
    public void shareProduct(final ProductEntity product) {
        String title = getString(R.string.share);
        String format = getString(R.string.share_text_format);
        String text = String.format(format, product.getTitle());
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        startActivitySafe(Intent.createChooser(intent, title));
    }

    /**
     * Fetches the stored order by id and handles the result on the UI thread. On success the
     * stored copy replaces the field, and its status decides the purchase button. On failure a
     * Snackbar appears and the button keeps its state. Both paths end the progress state.
     */
    protected void refreshLocalTaxiOrderIfSet() {
        if(mTaxiOrderEntity != null) {
            mOrderWrapper.fetchAsync(mTaxiOrderEntity.getId()).continueWith(new Continuation<LocalTaxiOrderEntity, Void>() {
                @Override
                public Void then(Task<LocalTaxiOrderEntity> task) throws Exception {
                    if(task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                        mTaxiOrderEntity = task.getResult();
                        int status = mTaxiOrderEntity.getLocalStatus();
                        // orders in a final state can't be paid anymore
                        if(LocalTaxiOrderEntity.LOCAL_STATUS_COMPLETED == status
                                || LocalTaxiOrderEntity.LOCAL_STATUS_PARTIALLY_COMPLETED == status
                                || LocalTaxiOrderEntity.LOCAL_STATUS_DECLINED == status) {
                            Views.setDisabled(mPurchase);
                        } else {
                            Views.setEnabled(mPurchase);
                            // The click listener is attached only here and in
                            // ProductPricesListener, so a disabled order never reaches onClick for
                            // purchase.
                            mPurchase.setOnClickListener(ProductFragment.this);
                        }
                    } else {
                        Snackbar.make(mContent, R.string.taxi_order_list_error, Snackbar.LENGTH_LONG).show();
                    }
                    // content state
                    setState(States.NORMAL);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Disables the button with the download label while a background task looks for the receipt
     * file named from the receipt id and "mint" in the etk directory. A missing file becomes null.
     * Back on the UI thread the result is stored in mReceiptFile and the button is re-enabled. For
     * example, an existing file gives the open label, and the next click starts ReceiptActivity.
     */
    protected void adjustDownloadButton(final ReceiptEntity receipt) {
        final Context ctx = getBaseActivity().getApplicationContext();
        final String name = Files.receiptFileName(receipt.getId(), "mint");
        final Files files = Files.getInstance(ctx);
        mDownload.setEnabled(false);
        mDownload.setText(R.string.download);
        Task.callInBackground(new Callable<File>() {
            @Override
            public File call() throws Exception {
                File dir = files.getEtkDir();
                File file = new File(dir, name);
                if (!file.exists()) {
                    file = null;
                }
                return file;
            }
        }).continueWith(new Continuation<File, Void>() {
            @Override
            public Void then(Task<File> task) throws Exception {
                File file = task.getResult();
                mReceiptFile = file;
                mDownload.setEnabled(true);
                if (file == null) {
                    mDownload.setText(R.string.download);
                } else {
                    mDownload.setText(R.string.open);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The price label is touched only when no receipt exists, because a receipt shows its number
     * in the same view. With no prices, a free product shows the free label; otherwise the price
     * is hidden and purchase disabled. Spare-price products hide the price in either case.
     */
    private class ProductPricesListener extends NopFailureRequestListener<PriceEntity[]> {
        @Override
        public void onRequestSuccess(final PriceEntity[] prices) {
            if(ArrayUtils.isEmpty(prices)) {
                if(mReceiptEntity == null) {
                    if(mProductEntity.isFree()) {
                        mPrice.setText(R.string.free);
                    } else {
                        Views.setInvisible(mPrice);
                        Views.setDisabled(mPurchase);
                    }
                    if(mProductEntity.isSparePrices()) {
                        Views.setInvisible(mPrice);
                    }
                }
            } else {
                if(mReceiptEntity == null) {
                    Context ctx = getBaseActivity().getApplicationContext();
                    // The last entry is taken as the cheapest, so the array is expected in
                    // descending price order.
                    PriceEntity cheapest = prices[prices.length - 1];
                    BigDecimal amount = cheapest.getAmount();
                    CurrencyEntity currency = new CurrencyEntity(cheapest.getCurrency());
                    if(mProductEntity.isFree()) {
                        mPrice.setText(R.string.free);
                    } else {
                        mPrice.setText(CurrencyEntity.displayFormat(currency, amount));
                    }
                    mPrice.setTextColor(ContextCompat.getColor(ctx, R.color.primary));
                }
            }
            // Purchase is enabled whenever prices exist or the product uses spare prices, even
            // with a receipt. For example, an empty array on a non-free spare-price product hides
            // the price but still enables purchase.
            if(!ArrayUtils.isEmpty(prices) || mProductEntity.isSparePrices()) {
                mPurchase.setEnabled(true);
                mPurchase.setOnClickListener(ProductFragment.this);
            }
        }
    }

    /**
     * Stores the spot for the click callback, makes the section clickable and restyles it from its
     * placeholder look.
     */
    private class SpotListener extends NopFailureRequestListener<SpotEntity> {
        @Override
        public void onRequestSuccess(final SpotEntity place) {
            Context ctx = getBaseActivity().getApplicationContext();
            mSpotEntity = place;
            mSpot.setOnClickListener(ProductFragment.this);
            mSpot.setText(place.getTitle());
            mSpot.setSymbolBackgroundResource(R.drawable.circle_normal);
            mSpot.setTextColor(ContextCompat.getColor(ctx, R.color.black));
        }
    }

    /**
     * Same pattern as SpotListener, for the merchant section.
     */
    private class MerchantListener extends NopFailureRequestListener<PublicMerchantEntity> {
        @Override
        public void onRequestSuccess(final PublicMerchantEntity organizer) {
            Context ctx = getBaseActivity().getApplicationContext();
            mMerchantEntity = organizer;
            mMerchant.setOnClickListener(ProductFragment.this);
            mMerchant.setText(organizer.getTitle());
            mMerchant.setSymbolBackgroundResource(R.drawable.circle_normal);
            mMerchant.setTextColor(ContextCompat.getColor(ctx, R.color.black));
        }
    }

    /**
     * A failure ends the progress state and shows the network error. Success fills every section
     * and starts the dependent requests.
     */
    private class ProductListener implements RequestListener<ProductEntity> {
        @Override
        public void onRequestFailure(final SpiceException ex) {
            setState(States.NORMAL);
            ResponseHelper.NetError e = ResponseHelper.handleSpiceException(ex, getBaseActivity());
            Snackbar.make(mContent, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(final ProductEntity entity) {
            Context ctx = getBaseActivity().getApplicationContext();
            mProductEntity = entity;
            // Keeps the id consistent with the entity even when the product came from the
            // arguments.
            mProductId = entity.getId();
            setTitle(entity.getTitle());
            // The merchant is always shown. A second success reuses the cached merchant instead of
            // requesting it again.
            long merchant = entity.getMerchantId();
            if(mMerchantEntity == null) {
                execute(new MerchantRequest(ctx, merchant), new MerchantListener());
            } else {
                // merchant already loaded, render it without a request
                new MerchantListener().onRequestSuccess(mMerchantEntity);
            }

            if(entity.hasSpot()) {
                long spot = entity.getSpotId();
                if(mSpotEntity == null) {
                    execute(new SpotRequest(ctx, spot), new SpotListener());
                } else {
                    // spot already loaded, render it without a request
                    new SpotListener().onRequestSuccess(mSpotEntity);
                }
            } else {
                Views.setGone(mSpot);
            }

            // Starts disabled. Only ProductPricesListener or refreshLocalTaxiOrderIfSet enable it.
            // An ended product gets no price request, so only a taxi refresh can enable it.
            mPurchase.setEnabled(false);
            if(entity.isOver()) {
                Views.setInvisible(mPrice);
            } else {
                mPrice.setText("");
                // With a receipt, the price slot shows the receipt number and the download area
                // appears.
                if(mReceiptEntity != null) {
                    mPrice.setText("# " + mReceiptEntity.getId());
                    Views.setVisible(mDownloadContainer);
                } else {
                    Views.setGone(mDownloadContainer);
                }
                // Any schedule layout item relabels purchase as booking.
                if(mProductEntity.getScheduleLayouts() != null) {
                    if(ArrayUtils.isNotEmpty(mProductEntity.getScheduleLayouts().getItems())) {
                        mPurchase.setText(R.string.book);
                    }
                }
                // category 7: transport
                if(mReceiptEntity != null && mProductEntity.getCategory() == 7) {
                    mPurchase.setEnabled(false);
                    Views.setInvisible(mPrice);
                } else {
                    // The price request fills the price label and can enable purchase.
                    execute(new PricesRequest(ctx, entity.getId()), new ProductPricesListener());
                }
            }

            // An empty URL becomes null before the scheme change. The transport fallback applies
            // only when no cover remains.
            String cover = Uris.unSecureUrl(Strs.emptyToNull(mProductEntity.getImageUrl()));
            if(!Strs.isNullOrEmpty(cover)) {
                Glide.with(ctx).load(cover).into(mPoster);
            } else if(mProductEntity.getCategory() == 7) {
                Glide.with(ctx).load(FALLBACK_TRANSPORT_IMG).into(mPoster);
            }

            String desc = mProductEntity.getDescription();
            if(Strs.isNullOrEmpty(desc)) {
                Views.setGone(mDesc);
            } else {
                // HTML is flattened to plain text for the short notice. The click passes the raw
                // description on.
                mDesc.setTextNotice(Html.fromHtml(desc).toString());
                mDesc.setOnClickListener(ProductFragment.this);
            }

            Date start = mProductEntity.getLaunchesAt();
            if(start != null) {
                String date = Dates.displayHtmlFormat(mProductEntity.getLaunchesAt(), false);
                mDate.setText(Html.fromHtml(date));
            } else {
                Views.setGone(mDate);
            }

            // Only cancellation adds a warning so far. The section is shown when the joined text
            // is non-empty and is never hidden again here.
            ArrayList<String> warnings = new ArrayList<>(3);
            if(entity.isCancelled()) {
                warnings.add(getString(R.string.cancelled));
            }
            String warningsStr = StringUtils.join(warnings, ", ");
            if(!Strs.isNullOrEmpty(warningsStr)) {
                mWarning.setText(warningsStr);
                Views.setVisible(mWarning);
            }

            // Only for taxi orders: the stored status decides purchase, and this path also ends
            // the progress state.
            if(mTaxiOrderEntity != null) {
                refreshLocalTaxiOrderIfSet();
            }
            if(mReceiptEntity != null) {
                adjustDownloadButton(mReceiptEntity);
            }
            setState(States.NORMAL);
        }
    }

    /**
     * A failed plate lookup shows the error and a dialog saying the taxi can't be paid. A resolved
     * id of 0 ends the progress state with a generic error instead of requesting a product.
     */
    private class TaxiProductListener implements RequestListener<ResolvedProductIdEntity> {
        @Override
        public void onRequestFailure(final SpiceException ex) {
            setState(States.NORMAL);
            ResponseHelper.NetError e = ResponseHelper.handleSpiceException(ex, getBaseActivity());
            Snackbar.make(mContent, e.getMessage(), Snackbar.LENGTH_LONG).show();
            String title = getString(R.string.taxi_not_payable_title);
            String message = getString(R.string.taxi_not_payable_notice);
            String action = getString(android.R.string.ok);
            SimpleDialogFragment.show(ProductFragment.this, title, message, null, action, Boolean.TRUE);
        }

        @Override
        public void onRequestSuccess(final ResolvedProductIdEntity entity) {
            Context ctx = getBaseActivity().getApplicationContext();
            mProductId = entity.getId();
            if(0l != mProductId) {
                execute(new ProductRequest(ctx, mProductId), new ProductListener());
            } else {
                setState(States.NORMAL);
                Snackbar.make(mContent, R.string.undefined_error, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Host callbacks. The order argument is null for products not opened from a taxi order.
     */
    public interface OnProductFragmentClickListener {
        void onProductMerchantClick(PublicMerchantEntity m);
        void onProductSpotClick(SpotEntity p);
        void onProductPurchaseClick(ProductEntity p, @Nullable LocalTaxiOrderEntity order);
        void onProductDescriptionClick(String title, String description);
        void onProductAppLinkRenderClick(ProductEntity product);
    }
}
