package me.evnts.android.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Task;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import java.io.File;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.activity.ReceiptActivity;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.dialog.ReceiptTypeDialog;
import me.evnts.android.dialog.SimpleDialogFragment;
import me.evnts.android.entity.CurrencyEntity;
import me.evnts.android.entity.PurchaseEntity;
import me.evnts.android.entity.ReceiptTransferEntity;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.entity.receipt.AssistTransferEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.get.TransferDetailsRequest;
import me.evnts.android.net.request.get.VerifyTransferRequest;
import me.evnts.android.net.request.post.CreateTransferRequest;
import me.evnts.android.net.request.post.SendAssistForm;
import me.evnts.android.net.request.put.DeclineTransferRequest;
import me.evnts.android.net.request.put.RefundAssistRequest;
import me.evnts.android.service.ReceiptDownloadService;
import me.evnts.android.storage.Storage;
import me.evnts.android.storage.db.dao.wrapper.LocalTaxiOrderDaoWrapper;
import me.evnts.android.storage.db.dao.wrapper.impl.LocalTaxiOrderDaoWrapperImpl;
import me.evnts.android.util.Dates;
import me.evnts.android.util.Files;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Views;

public class TransferFragment extends BaseFragment implements View.OnClickListener, ReceiptTypeDialog.OnReceiptTypeSetListener {

    public static final String NUMBER_EXTRA     = "number_extra_key";
    public static final String TRANSFER_EXTRA   = "transfer_extra_key";
    public static final String AUTO_PAY_EXTRA   = "auto_pay_extra_key";

    private String                    mTrNumber;
    private ReceiptTransferEntity     mTransfer;
    private boolean                   mAutoPay;

    private File                      mEtkFile;

    private OnTransferActionListener  mTransferActionListener;
    private LocalTaxiOrderDaoWrapper  mOrderWrapper;

    @InjectView(R.id.content)           @Content  private View     mContent;
    @InjectView(R.id.progress)          @Progress private View     mProgress;

    @InjectView(R.id.date)                        private TextView mDate;
    @InjectView(R.id.number)                      private TextView mNumber;
    @InjectView(R.id.status)                      private TextView mStatus;
    @InjectView(R.id.scheduled_at)                private TextView mScheduledAt;
    @InjectView(R.id.scheduled_at_container)      private View     mScheduledAtContainer;
    @InjectView(R.id.symbol)                      private TextView mSymbol;
    @InjectView(R.id.method)                      private TextView mMethod;
    @InjectView(R.id.price)                       private TextView mPrice;
    @InjectView(R.id.fee)                         private TextView mFee;
    @InjectView(R.id.total)                       private TextView mTotal;
    @InjectView(R.id.price_container)             private View     mPriceContainer;
    @InjectView(R.id.fee_container)               private View     mFeeContainer;
    @InjectView(R.id.apply)                       private Button   mApply;
    @InjectView(R.id.reject)                      private Button   mReject;
    @InjectView(R.id.wts_text)                    private TextView mWtsText;
    @InjectView(R.id.wts_container)               private View     mWts;
    @InjectView(R.id.comment)                     private TextView mComment;
    @InjectView(R.id.comment_separator)           private View     mCommentSeparator;

    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mTransfer != null) {
                adjustDownloadButton(mTransfer);
            }
        }
    };

    public static TransferFragment newInstance(String number, boolean autoPay) {
        TransferFragment fragment = new TransferFragment();
        Bundle args = new Bundle();
        args.putString(NUMBER_EXTRA, number);
        args.putBoolean(AUTO_PAY_EXTRA, autoPay);
        fragment.setArguments(args);
        return fragment;
    }

    public static TransferFragment newInstance(ReceiptTransferEntity t, boolean autoPay) {
        TransferFragment fragment = new TransferFragment();
        Bundle args = new Bundle();
        args.putSerializable(TRANSFER_EXTRA, t);
        args.putBoolean(AUTO_PAY_EXTRA, autoPay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context ctx = getActivity().getApplicationContext();

        Bundle args = getArguments();
        if (args != null) {
            mTrNumber  = args.getString(NUMBER_EXTRA);
            mTransfer  = (ReceiptTransferEntity) args.getSerializable(TRANSFER_EXTRA);
            mAutoPay   = args.getBoolean(AUTO_PAY_EXTRA, false);
        }

        setHasOptionsMenu(true);

        mOrderWrapper = LocalTaxiOrderDaoWrapperImpl.newInstance(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.transfer_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setState(States.PROGRESS);

        setTitle(R.string.transfer);

        mNumber.setOnClickListener(this);
        mApply.setOnClickListener(this);
        mReject.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshCurrentTransfer();
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("me.evnts.intent.action.DOWNLOAD_COMPLETE");
        getActivity().registerReceiver(mDownloadReceiver, filter);
        super.onResume();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mDownloadReceiver);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.transfer_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        final Context ctx = getBaseActivity().getApplicationContext();

        if (mTransfer == null) {
            result = super.onOptionsItemSelected(item);
        } else {
            final int status = mTransfer.getStatus();
            final String number = mTransfer.getInnerNumber();

            int id = item.getItemId();
            // status 1 is a completed transfer, 3 a pending one
            if ((R.id.action_refund == id) && (status == 1)) {
                String title = getString(R.string.refund_order);
                String msg = getString(R.string.return_receipt_notice);
                SimpleDialogFragment.show(this, title, msg, (code, dialog) -> {
                    if (SimpleDialogFragment.OnSimpleDialogFragmentListener.DIALOG_APPLY == code) {
                        setState(States.PROGRESS);
                        execute(new RefundAssistRequest(ctx, number), new RefundListener());
                    }
                }, false);
                result = true;
            } else if ((R.id.action_decline == id) && (status == 3)) {
                setState(States.PROGRESS);
                execute(new DeclineTransferRequest(ctx, number), new DeclineListener());
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        final Context ctx = getBaseActivity().getApplicationContext();

        final int id = v.getId();
        final int status = mTransfer.getStatus();
        final int method = mTransfer.getMethod();
        final Storage storage = getStorage();

        if ((R.id.apply == id) && (status == 3)) {
            ReceiptTransferEntity t = mTransfer;

            // method 3 is the Assist payment
            if (3 == method) {
                setState(States.PROGRESS);

                long priceId = t.getPriceId();
                long productId = t.getProductId();
                String tn = t.getInnerNumber();

                PurchaseEntity purchase = new PurchaseEntity();
                purchase.setProductId(productId);
                purchase.setPriceId(priceId);
                purchase.setInnerNumber(tn);

                execute(new CreateTransferRequest(ctx, purchase), new AssistListener());
            }
        }

        if ((R.id.apply == id) && (status == 1)) {
            if (mEtkFile == null) {
                if (storage.isTicketAutoDownloadOn() || !storage.isTicketSecurityOn()) {
                    onReceiptTypeSelected(null, ReceiptDownloadService.MINT_TYPE);
                } else {
                    ReceiptTypeDialog.show(this, this);
                }
            } else {
                ReceiptActivity.start(getBaseActivity(), mEtkFile);
            }
        }

        if ((R.id.reject == id) && (status == 3)) {
            final String tn = mTransfer.getInnerNumber();
            setState(States.PROGRESS);
            execute(new VerifyTransferRequest(ctx, tn), new VerifyOrderListener());
        } else if (R.id.number == id) {
            String tn = mTransfer.getInnerNumber();

            ClipboardManager manager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData tnClip = ClipData.newPlainText(tn, tn);
            manager.setPrimaryClip(tnClip);

            String fmt = ctx.getString(R.string.tn_clipboard_format);
            String msg = String.format(fmt, tn);
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onReceiptTypeSelected(ReceiptTypeDialog dialog, int type) {
        if (mTransfer != null) {
            BaseActivity atv = getBaseActivity();
            Files.downloadReceipt(atv, type, mTransfer.getReceiptId());
        }
    }

    public void setTransferActionListener(OnTransferActionListener listener) {
        mTransferActionListener = listener;
    }

    protected void refreshCurrentTransfer() {
        setState(States.PROGRESS);
        if (mTransfer != null) {
            fetchTransfer(mTransfer.getInnerNumber());
        } else {
            fetchTransfer(mTrNumber);
        }
    }

    protected void fetchTransfer(String number) {
        Context ctx = getBaseActivity().getApplicationContext();
        if (! Strs.isNullOrEmpty(number)) {
            TransferDetailsRequest req = new TransferDetailsRequest(ctx, number);
            execute(req, new TransferListener());
        } else {
            setState(States.NORMAL);
            Snackbar.make(mComment, R.string.error, Snackbar.LENGTH_LONG).show();
        }
    }

    @SuppressLint("SetTextI18n")
    protected void renderTransfer(ReceiptTransferEntity t) {
        Context ctx = getBaseActivity().getApplicationContext();

        int status = t.getStatus();
        int method = t.getMethod();
        CurrencyEntity currency = new CurrencyEntity(t.getCurrency());
        String comment = Strs.nullToEmpty(t.getComment());

        // status 1 is completed, 3 pending, 4 refunded, anything else declined
        if (1 == status) {
            mStatus.setText(R.string.tn_st_completed);
            mStatus.setTextColor(ContextCompat.getColor(ctx, R.color.primary));
            mSymbol.setText(R.string.icon_check);
            mSymbol.setBackgroundResource(R.drawable.circle_normal);
            mWtsText.setText(R.string.tn_guide_complete_text);

            Views.setVisible(mApply);
            Views.setGone(mReject);

            completeLocalTaxiOrderUnsafe(t.getInnerNumber());
            adjustDownloadButton(t);
        } else if (3 == status) {
            mStatus.setText(R.string.tn_st_pending);
            mStatus.setTextColor(ContextCompat.getColor(ctx, R.color.orange));
            mSymbol.setText(R.string.icon_check);
            mSymbol.setBackgroundResource(R.drawable.circle_warning);
            mWtsText.setText(R.string.tn_guide_purchase_text);

            Views.setVisible(mApply, mReject, mWts);
            mApply.setText(R.string.pay);
            mReject.setText(R.string.check_order);
        } else if (4 == status) {
            mStatus.setText(R.string.tn_st_refunded);
            mStatus.setTextColor(ContextCompat.getColor(ctx, R.color.primary));
            mSymbol.setText(R.string.icon_o_up);
            mSymbol.setBackgroundResource(R.drawable.circle_normal);
            mWtsText.setText(R.string.tn_guide_account_refund_text);

            Views.setGone(mApply, mReject);
            Views.setVisible(mWts);
        } else {
            mStatus.setText(R.string.tn_st_declined);
            mStatus.setTextColor(ContextCompat.getColor(ctx, R.color.red));
            mSymbol.setText(R.string.icon_times);
            mSymbol.setBackgroundResource(R.drawable.circle_alert);

            Views.setGone(mApply, mReject, mWts);
        }

        if (3 == method) {
            mMethod.setText(R.string.tn_m_assist);
        } else {
            mMethod.setText(R.string.unknown);
        }

        mDate.setText(Dates.displayFormat(t.getCreatedAt()));
        mNumber.setText(t.getInnerNumber());

        mPrice.setText(CurrencyEntity.displayFormat(currency, t.getPriceAmount()));
        mFee.setText(CurrencyEntity.displayFormat(currency, t.getClientFeeAmount()));
        mTotal.setText(CurrencyEntity.displayFormat(currency, t.getTotalAmount()));

        if (! Strs.isNullOrEmpty(t.getScheduledAt())) {
            mScheduledAt.setText(t.getScheduledAt());
        } else {
            Views.setGone(mScheduledAtContainer);
        }

        if (Strs.isNullOrEmpty(comment)) {
            Views.setGone(mCommentSeparator, mComment);
        } else {
            mComment.setText(comment);
        }

        setState(States.NORMAL);

        if (mTransferActionListener != null) {
            mTransferActionListener.onTransferRendered(t);
        }

        if (mAutoPay && (3 == status)) {
            mApply.performClick();
            mAutoPay = false;
        }
    }

    protected void renderError(SpiceException ex) {
        setState(States.NORMAL);
        ResponseHelper.NetError e = ResponseHelper.handleSpiceException(ex, getBaseActivity());
        Snackbar.make(mContent, e.getMessage(), Snackbar.LENGTH_LONG).show();
    }

    protected void adjustDownloadButton(ReceiptTransferEntity t) {
        Context ctx = getBaseActivity().getApplicationContext();

        final String name = Files.receiptFileName(t.getReceiptId(), "mint");
        final Files files = Files.getInstance(ctx);

        mApply.setEnabled(false);
        mApply.setText(R.string.download_receipt);

        // look for an already downloaded receipt off the UI thread
        Task.callInBackground(() -> {
            final File file = new File(files.getEtkDir(), name);
            return file.exists() ? file : null;
        }).continueWith(task -> {
            if (task.isCompleted()) {
                mEtkFile = task.getResult();
                mApply.setEnabled(true);

                if (mEtkFile == null) {
                    mApply.setText(R.string.download_receipt);
                } else {
                    mApply.setText(R.string.open_receipt);
                }
            }

            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    protected void completeLocalTaxiOrderUnsafe(String number) {
        mOrderWrapper.fetchByTransferNumberAsync(number).continueWithTask(task -> {
            LocalTaxiOrderEntity entity = task.getResult();
            return entity != null
                 ? mOrderWrapper.updateLocalStatusAsync(entity.getId(), LocalTaxiOrderEntity.LOCAL_STATUS_COMPLETED)
                 : null;
        });
    }

    private class TransferListener implements RequestListener<ReceiptTransferEntity> {
        @Override
        public void onRequestFailure(SpiceException ex) {
            renderError(ex);
        }

        @Override
        public void onRequestSuccess(ReceiptTransferEntity t) {
            mTransfer = t;
            renderTransfer(t);
        }
    }

    private class AssistListener implements RequestListener<AssistTransferEntity> {
        @Override
        public void onRequestFailure(SpiceException ex) {
            renderError(ex);
        }

        @Override
        public void onRequestSuccess(AssistTransferEntity t) {
            Context ctx = getBaseActivity().getApplicationContext();
            execute(new SendAssistForm(ctx, t, getStorage().getUserEntity()), new RedirectListener());
        }
    }

    private class RedirectListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException ex) {
            renderError(ex);
        }

        @Override
        public void onRequestSuccess(String redirect) {
            if (mTransferActionListener != null) {
                mTransferActionListener.onTransferRedirect(redirect);
            }
        }
    }

    private class DeclineListener implements RequestListener<ReceiptTransferEntity> {
        @Override
        public void onRequestFailure(SpiceException ex) {
            renderError(ex);
        }

        @Override
        public void onRequestSuccess(ReceiptTransferEntity t) {
            refreshCurrentTransfer();
        }
    }

    private class VerifyOrderListener implements RequestListener<ReceiptTransferEntity> {
        @Override
        public void onRequestFailure(SpiceException ex) {
            refreshCurrentTransfer();
        }

        @Override
        public void onRequestSuccess(ReceiptTransferEntity t) {
            refreshCurrentTransfer();
        }
    }

    private class RefundListener implements RequestListener<ReceiptTransferEntity> {
        @Override
        public void onRequestFailure(SpiceException ex) {
            setState(States.NORMAL);
            ResponseHelper.NetError e = ResponseHelper.handleSpiceException(ex, getBaseActivity());
            Snackbar.make(mContent, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(ReceiptTransferEntity t) {
            refreshCurrentTransfer();
        }
    }

    public interface OnTransferActionListener {
        void onTransferRendered(ReceiptTransferEntity t);
        void onTransferRedirect(String url);
    }

}
