/*
 * Shows a QR code that encodes a product's app link. newInstance stores the product id and title
 * in the arguments, and onCreate reads them back. onCreateView installs the layout's toolbar as
 * the action bar, and onViewCreated formats the link and starts rendering it. The bitmap is
 * encoded by Codes inside a Bolts background task and set on the image view on the UI thread,
 * while the options-menu callback sets the action bar title.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import io.inject.InjectView;

import java.util.concurrent.Callable;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.util.Codes;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.Strs;

public class AppLinkFragment extends BaseFragment {

    private static final String PRODUCT_ID_EXTRA = "product_id_extra_key";
    private static final String PRODUCT_TITLE_EXTRA = "product_title_extra_key";

    private static final String APP_LINK_FMT = "mint://product/%d/public";

    /**
     * Edge length of the square QR bitmap in dp, converted to whole pixels with Dimms.dpToPx and
     * Math.round in renderAppLink.
     */
    private static final float QR_SIZE_DP = 256F;

    private long mProductId;

    private String mTitle;

    @InjectView(R.id.image)
    private ImageView mImage;

    public static AppLinkFragment newInstance(long productId, String title) {
        AppLinkFragment fragment = new AppLinkFragment();
        Bundle args = new Bundle();
        args.putLong(PRODUCT_ID_EXTRA, productId);
        args.putString(PRODUCT_TITLE_EXTRA, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // With no arguments, mProductId stays 0 and mTitle stays null; adjustActionBar passes the
        // title through Strs.nullToEmpty.
        if (args != null) {
            mProductId = args.getLong(PRODUCT_ID_EXTRA);
            mTitle = args.getString(PRODUCT_TITLE_EXTRA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v = inflater.inflate(R.layout.app_link_fragment, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        BaseActivity atv = getBaseActivity();
        // The toolbar becomes the action bar, and gets its 4dp elevation, only when a BaseActivity
        // is attached.
        if (atv != null) {
            atv.setSupportActionBar(toolbar);
            ViewCompat.setElevation(toolbar, Dimms.dpToPx(4F));
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The link comes from the mProductId read in onCreate. The Snackbar is anchored to mImage,
        // so mImage must already be non-null here.
        renderAppLinkAsync(Strs.nullToEmpty(String.format(APP_LINK_FMT, mProductId)));
        Snackbar.make(mImage, R.string.app_link_notice, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Runs only because onCreate called setHasOptionsMenu(true); without that call the title
        // would never be set.
        adjustActionBar();
    }

    protected void adjustActionBar() {
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        boolean isDrawerVisible = isRootDrawerVisible();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // While the root drawer is visible, the app-wide name replaces the product title.
            if (isDrawerVisible) {
                actionBar.setTitle(R.string.mintpay);
            } else {
                actionBar.setTitle(Strs.nullToEmpty(mTitle));
            }
        }
    }

    /**
     * Runs on a background thread through renderAppLinkAsyncTask and reads colours from the
     * application context. It encodes the link as a square QR bitmap and throws WriterException if
     * encoding fails.
     */
    protected Bitmap renderAppLink(final String link) throws WriterException {
        Context ctx = getBaseActivity().getApplicationContext();
        final int black = ContextCompat.getColor(ctx, R.color.primary_text);
        final int white = ContextCompat.getColor(ctx, R.color.white);
        final int size = Math.round(Dimms.dpToPx(QR_SIZE_DP));
        return Codes.asBitmap(BarcodeFormat.QR_CODE, link, size, size, black, white);
    }

    /**
     * Wraps renderAppLink in a Bolts background task, so encoding stays off the UI thread. A
     * thrown exception faults the task instead of propagating.
     */
    protected Task<Bitmap> renderAppLinkAsyncTask(final String link) {
        return Task.callInBackground(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return renderAppLink(link);
            }
        });
    }

    protected void renderAppLinkAsync(final String link) {
        // The continuation runs on Task.UI_THREAD_EXECUTOR because the ImageView may only be
        // changed on the main thread.
        renderAppLinkAsyncTask(link).continueWith(new Continuation<Bitmap, Void>() {
            @Override
            public Void then(Task<Bitmap> task) throws Exception {
                // In Bolts, isCompleted is also true for faulted or cancelled tasks. In those
                // cases getResult returns null, so the image is set to no bitmap.
                if (task.isCompleted()) {
                    mImage.setImageBitmap(task.getResult());
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }
}
