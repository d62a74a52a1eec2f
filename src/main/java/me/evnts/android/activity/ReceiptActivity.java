/*
 * Opens a receipt file, taken from an ACTION_VIEW intent's data path or from RECEIPT_FILE_EXTRA.
 * It reads and parses the file on a background thread through Files and Mint, then on the UI
 * thread shows two pager pages (rendered receipt and details) with tabs. A missing file, a failed
 * task, a null result or a render error all end in setError. That method clears the tabs and
 * switches to the failure state with a message.
 */
package me.evnts.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import io.inject.InjectView;

import java.io.File;
import java.util.concurrent.Callable;

import me.evnts.android.R;
import me.evnts.android.adapter.pager.SimplePagesAdapter;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Failure;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.entity.mint.MintReceiptEntity;
import me.evnts.android.fragment.ReceiptDetailsFragment;
import me.evnts.android.fragment.ReceiptFragment;
import me.evnts.android.util.Files;
import me.evnts.android.util.States;
import me.evnts.android.util.Tabs;
import me.evnts.android.util.mint.Mint;

public class ReceiptActivity extends BaseActivity implements ReceiptFragment.OnReceiptErrorListener {

    /**
     * Extra holding a java.io.File, which start puts in as a Serializable.
     */
    public static final String RECEIPT_FILE_EXTRA = "receipt_file_extra_key";

    @InjectView(R.id.error) private TextView mError;

    @InjectView(R.id.pager)
    @Content
    private ViewPager mPager;

    @InjectView(R.id.error_container)
    @Failure
    private View mErrorContainer;

    @InjectView(R.id.progress)
    @Progress
    private View mProgress;

    private Mint mMintHelper;

    /**
     * The file is passed as a Serializable extra, so only its path crosses the intent.
     */
    public static void start(Context ctx, File file) {
        Intent intent = new Intent(ctx, ReceiptActivity.class);
        intent.putExtra(RECEIPT_FILE_EXTRA, file);
        ctx.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt_activity);
        // Progress is shown first, because parsing finishes asynchronously after onCreate returns.
        setState(States.PROGRESS);
        Context ctx = getApplicationContext();
        ActionBar actionBar = getSupportActionBar();
        mMintHelper = new Mint(ctx);
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
        }
        final Files files = Files.getInstance(ctx);
        Intent intent = getIntent();
        File file;
        // An ACTION_VIEW intent carries its target as a URI, so the file is built from the URI's
        // path; any other launch reads the extra.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            file = new File(String.valueOf(intent.getData().getPath()));
        } else {
            file = (File) getIntent().getExtras().getSerializable(RECEIPT_FILE_EXTRA);
        }
        // A null file sets the error at once and starts no background work.
        if (file == null) {
            setError(R.string.open_ticket_error);
        } else {
            final File f = file;
            // Reading and parsing run off the UI thread; the result is then delivered on the UI
            // thread, where views may be touched.
            Task.callInBackground(new Callable<MintReceiptEntity>() {
                @Override
                public MintReceiptEntity call() throws Exception {
                    return mMintHelper.open(files.read(f));
                }
            }).continueWith(new Continuation<MintReceiptEntity, Void>() {
                @Override
                public Void then(Task<MintReceiptEntity> task) throws Exception {
                    // A thrown exception and a null parse result both end in the generic open
                    // error.
                    if (task.isFaulted() || task.getResult() == null) {
                        setError(R.string.open_ticket_error);
                    } else {
                        openReceipt(task.getResult());
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.receipt_menu, menu);
        return true;
    }

    /**
     * The help item opens HelpActivity with the ticket help title; other items go to the base
     * class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_help:
                HelpActivity.start(this, R.string.help_etk_title);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Errors while the receipt fragment draws replace the pager with the same failure message used
     * for loading errors.
     */
    @Override public void onReceiptRenderError(Throwable e) {
        setError(R.string.open_ticket_error);
    }

    protected void openReceipt(MintReceiptEntity receipt) {
        // A null receipt gives the parse-error message; onCreate filters null results first, so
        // this branch only serves other callers.
        if (receipt == null) {
            setError(R.string.open_ticket_parse_error);
        } else {
            Context ctx = getApplicationContext();
            FragmentManager fragmentManager = getSupportFragmentManager();
            final ReceiptDetailsFragment details = ReceiptDetailsFragment.newInstance(receipt);
            final ReceiptFragment render = ReceiptFragment.newInstance(receipt);
            render.setOnReceiptErrorListener(this);
            // The page order follows the argument order: the rendered receipt first, then details,
            // with titles set in the same order.
            SimplePagesAdapter adapter = new SimplePagesAdapter(ctx, fragmentManager, render, details);
            adapter.setTitles(ctx.getString(R.string.receipt), ctx.getString(R.string.description));
            mPager.setAdapter(adapter);
            Tabs.forPagerSimple(this, mPager);
            setState(States.NORMAL);
        }
    }

    /**
     * Tabs are removed before the failure state is shown, so no pager tabs remain above the error
     * text.
     */
    protected void setError(int err) {
        Tabs.clean(getSupportActionBar());
        mError.setText(err);
        setState(States.FAILURE);
    }
}
