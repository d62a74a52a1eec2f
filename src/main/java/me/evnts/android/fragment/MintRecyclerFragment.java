/*
 * Lists receipt files found in a set of directories and lets the user open, delete or email each
 * one, and offers a dialog that opens a file picker on a folder. Directory paths travel in the
 * fragment arguments as strings and become File objects again in onCreate; without arguments a
 * default set from Files is used. Each onResume calls refresh, which lists receipts off the main
 * thread and hands the result to renderReceipts on the UI thread. There the same list object is
 * stored in mReceipts and given to a new adapter. Row menu actions use mSelectedPos, set when a
 * row's popup opens, to index mReceipts.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import bolts.Task;

import io.inject.InjectView;

import java.io.File;
import java.util.List;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.activity.ReceiptActivity;
import me.evnts.android.adapter.list.MintRecyclerAdapter;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.dialog.SimpleDialogFragment;
import me.evnts.android.entity.mint.MintFileEntity;
import me.evnts.android.util.Collects;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.Files;
import me.evnts.android.util.States;
import me.evnts.android.util.mint.Mint;

public class MintRecyclerFragment extends BaseFragment implements MintRecyclerAdapter.OnMintRecyclerListener,
        PopupMenu.OnMenuItemClickListener, SimpleDialogFragment.OnSimpleDialogFragmentListener {

    /**
     * Bundle key for the String array of directory paths written by newInstance and read back in
     * onCreate.
     */
    public static final String RECEIPTS_DIRS_EXTRA = "receipts_dirs_extra_key";
    /**
     * Directories scanned on every refresh; set once in onCreate and zero-length when the
     * arguments hold no array.
     */
    private File[] mDirs;
    private Mint mMintHelper;
    private MintRecyclerAdapter mAdapter;
    @InjectView(R.id.progress)
    @Progress
    private View mProgress;
    @InjectView(R.id.list)
    @Content
    private RecyclerView mList;
    /**
     * List from the last finished load; null until the first load ends. The row handlers index it
     * by adapter position.
     */
    private List<MintFileEntity> mReceipts;
    /**
     * Position of the row whose popup menu opened last, because the PopupMenu click callback does
     * not carry the row.
     */
    private int mSelectedPos;

    /**
     * New instance.
     *
     * @param receiptDirs paths to MintPay receipt directories
     * @return the instance
     */
    public static MintRecyclerFragment newInstance(File[] receiptDirs) {
        final MintRecyclerFragment fragment = new MintRecyclerFragment();

        // Files are turned into path strings because the arguments Bundle stores them as a String
        // array; two directories give a two-element array. receiptDirs must be non-null.
        final int dirsLen = receiptDirs.length;
        final String[] dirs = new String[dirsLen];
        for (int i = 0; i < dirsLen; i++) {
            dirs[i] = receiptDirs[i].toString();
        }

        final Bundle args = new Bundle();
        args.putStringArray(RECEIPTS_DIRS_EXTRA, dirs);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context ctx = getBaseActivity().getApplicationContext();
        final Bundle args = getArguments();
        mMintHelper = new Mint(ctx);

        if (args != null) {
            final String[] paths = args.getStringArray(RECEIPTS_DIRS_EXTRA);
            // A missing array under the key gives a zero-length mDirs rather than null, so later
            // code never indexes a null array.
            final int dirsLen = paths != null ? paths.length : 0;
            mDirs = new File[dirsLen];
            for (int i = 0; i < dirsLen; i++) {
                mDirs[i] = new File(paths[i]);
            }
        } else {
            final Files files = Files.getInstance(ctx);
            mDirs = files.getEtkDirs();
        }

        // Needed so onCreateOptionsMenu runs and adds the collection item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.mint_recycler_fragment, container, false);
        final Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        final BaseActivity atv = getBaseActivity();
        // The toolbar becomes the action bar only when an activity is attached; the styling is
        // skipped with it.
        if (atv != null) {
            atv.setSupportActionBar(toolbar);
            toolbar.setBackgroundResource(R.color.primary);
            ViewCompat.setElevation(toolbar, Dimms.dpToPx(4.0F));
        }
        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context ctx = getBaseActivity().getApplicationContext();
        mList.setLayoutManager(new LinearLayoutManager(ctx));
        mList.setItemAnimator(new DefaultItemAnimator());
        // Called here and again from onCreateOptionsMenu, so the title matches the drawer state
        // whichever runs last.
        adjustActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the foreground, for example after ReceiptActivity closes, so
        // deleted or new files show up.
        refresh();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.etklist_menu, menu);

        final boolean isDrawerVisible = isRootDrawerVisible();
        final MenuItem collection = menu.findItem(R.id.action_collection);
        // The collection action is hidden while the root drawer is visible.
        collection.setVisible(!isDrawerVisible);

        adjustActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        final int id = item.getItemId();

        if (R.id.action_collection == id) {
            final Context ctx = getBaseActivity().getApplicationContext();
            final Files files = Files.getInstance(ctx);
            final String external = files.getExternalEtkDir().toString();
            final String title = ctx.getString(R.string.open_etk_folder);
            final String format = ctx.getString(R.string.receipts_folder_notice);
            final String message = String.format(format, external);
            // This fragment is passed as the listener, so the dialog's buttons come back to
            // onSimpleDialogClick.
            SimpleDialogFragment.show(this, title, message, this, false);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onSimpleDialogClick(final int action, final DialogInterface dialog) {
        // Only the positive button opens a file picker. Other actions are ignored.
        if (SimpleDialogFragment.OnSimpleDialogFragmentListener.DIALOG_APPLY == action) {

            final Context ctx = getBaseActivity().getApplicationContext();
            final Files files = Files.getInstance(ctx);
            final Uri uri = Uri.fromFile(files.getExternalEtkDir());
            final String title = ctx.getString(R.string.open_etk_folder);

            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setDataAndType(uri, "*/*");
            startActivity(Intent.createChooser(intent, title));
        }
    }

    @Override
    public void onMintItemClick(final MintFileEntity entity, final int pos) {
        final BaseActivity atv = getBaseActivity();
        // Reads the file from mReceipts rather than the passed entity, which relies on the adapter
        // position matching the list index.
        ReceiptActivity.start(atv, mReceipts.get(pos).getFile());
    }

    @Override
    public void onMintItemMenu(final View v, final MintFileEntity entity, final int pos) {
        mSelectedPos = pos;

        final BaseActivity atv = getBaseActivity();
        final PopupMenu menu = new PopupMenu(atv, v);
        final MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.etkitem_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(this);
        menu.show();
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();

        if (R.id.action_remove == id) {
            final int pos = mSelectedPos;
            // Deletion runs on a background thread; the list and adapter are changed only in
            // onPostExecute on the UI thread.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(final Void... params) {
                    // The position is the one of the row whose menu was chosen, taken before the
                    // task starts, so a later row menu can't change it.
                    return mReceipts.get(pos).getFile().delete();
                }

                @Override
                protected void onPostExecute(final Boolean deleted) {
                    // If delete returns false the row stays and nothing is shown to the user.
                    if (deleted) {
                        mAdapter.notifyItemRemoved(pos);
                        mReceipts.remove(pos);
                    }
                }

            }.execute();
            handled = true;
        } else if (R.id.action_send == id) {
            // Uses the position stored when the popup opened.
            emailReceipt(mReceipts.get(mSelectedPos));
            handled = true;
        }

        return handled;
    }

    /**
     * Refresh mintpay receipts data
     */
    public void refresh() {
        // The state is set before the background load starts. renderReceipts sets NORMAL when
        // the load finishes.
        setState(States.PROGRESS);

        // The listing runs on a Bolts background thread, reading mDirs and mMintHelper set in
        // onCreate.
        Task.callInBackground(() -> {
            final Context ctx = getBaseActivity().getApplicationContext();
            final File[] dirs = mDirs;
            final Files files = Files.getInstance(ctx);
            return files.lsEtk(dirs, mMintHelper);
        }).continueWith(task -> {
            renderReceipts(task.getResult());
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Render receipts data in the list
     *
     * @param receipts the list to render
     */
    protected void renderReceipts(final List<MintFileEntity> receipts) {
        mReceipts = receipts;
        // With nothing to show, no new adapter is built and the rows of an earlier load are
        // dropped. A snackbar tells the user there are no downloaded receipts.
        if (Collects.isEmpty(receipts)) {
            mList.setAdapter(null);
            setState(States.NORMAL);
            Snackbar.make(mList, R.string.no_downloaded_receipts, Snackbar.LENGTH_LONG).show();
        } else {
            // A fresh adapter is built on each load instead of updating the old one, so scroll
            // position and row animations start over.
            mAdapter = new MintRecyclerAdapter(receipts);
            mAdapter.setMintRecyclerListener(this);
            mList.setAdapter(mAdapter);
            setState(States.NORMAL);
        }
    }

    /**
     * Send receipt by email.
     *
     * @param mintFileEntity the item to send
     */
    protected void emailReceipt(final MintFileEntity mintFileEntity) {
        final Context ctx = getBaseActivity().getApplicationContext();
        final String chooser = ctx.getString(R.string.mail_ticket_chooser);
        final String title = ctx.getString(R.string.mail_ticket_subject);
        final String text = ctx.getString(R.string.mail_ticket_text);

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The receipt is attached as a file Uri stream, alongside a fixed subject and body text.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mintFileEntity.getFile()));
        startActivity(Intent.createChooser(intent, chooser));
    }

    /**
     * Adjust action bar specific to root screen.
     */
    protected void adjustActionBar() {
        // Title depends on the drawer: the mintpay title while it shows, the receipts list title
        // otherwise.
        final boolean isDrawerVisible = isRootDrawerVisible();

        final BaseActivity atv = getBaseActivity();
        final ActionBar actionBar = atv.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (isDrawerVisible) {
                actionBar.setTitle(R.string.mintpay);
            } else {
                actionBar.setTitle(R.string.nav_my_etks);
            }
        }
    }
}
