/*
 * Lists receipt transfers as rows with an inner number, a status icon and a total amount formatted
 * in the transfer's currency. The numeric status from each transfer selects the icon and its
 * circle background, and any unmatched value falls through to a default pair. Holder reports taps
 * on the container view to a listener, with the position and the transfer. The adapter and its
 * holders share one list, which addAll extends in place. The listener must be registered before
 * holders are created, because each Holder copies it at construction.
 */
package me.evnts.android.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import me.evnts.android.R;
import me.evnts.android.entity.CurrencyEntity;
import me.evnts.android.entity.ReceiptTransferEntity;

public class TransfersRecyclerAdapter extends RecyclerView.Adapter<TransfersRecyclerAdapter.Holder> {

    private OnTransferRecyclerItemClickListener mListener;
    private List<ReceiptTransferEntity> mList;

    public interface OnTransferRecyclerItemClickListener {
        void onTransferRecyclerItemClick(int pos, ReceiptTransferEntity transfer);
    }

    public static class Holder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * Weak references keep a pooled Holder from holding the listener or the list; a collected
         * reference turns a tap into a no-op.
         */
        private WeakReference<OnTransferRecyclerItemClickListener> mListener;
        private WeakReference<List<ReceiptTransferEntity>> mList;
        private View mContainer;
        private ImageView mIcon;
        private TextView mNumber;
        private TextView mTotal;

        public Holder(View v, OnTransferRecyclerItemClickListener listener,
                      List<ReceiptTransferEntity> list) {
            super(v);
            mContainer = v.findViewById(R.id.container);
            mIcon = v.findViewById(R.id.icon);
            mNumber = (TextView) v.findViewById(R.id.number);
            mTotal = (TextView) v.findViewById(R.id.total);
            mContainer.setOnClickListener(this);
            mListener = new WeakReference<>(listener);
            mList = new WeakReference<>(list);
        }

        @Override
        public void onClick(View v) {
            OnTransferRecyclerItemClickListener outerListener = mListener.get();
            List<ReceiptTransferEntity> outerList = mList.get();
            // The position is read at click time so that it matches the current list. NO_POSITION,
            // returned during removal or pending updates, is filtered out before the list lookup.
            int pos = getAdapterPosition();
            if (null != outerListener && null != outerList && RecyclerView.NO_POSITION != pos) {
                outerListener.onTransferRecyclerItemClick(pos, outerList.get(pos));
            }
        }
    }

    public TransfersRecyclerAdapter(List<ReceiptTransferEntity> list) {
        mList = list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.transfers_recycler_item, parent, false);
        // The current listener is copied into the new Holder, so a listener set after this point
        // does not reach it.
        return new Holder(v, mListener, mList);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ReceiptTransferEntity transfer = mList.get(position);
        // A new CurrencyEntity is built from the transfer's currency value on each bind, and it
        // only feeds displayFormat below.
        CurrencyEntity currency = new CurrencyEntity(transfer.getCurrency());
        int statusIconBackgroundRes;
        int statusIconRes;

        // Status 2 gets the alert circle with a close icon, 3 the warning circle with an
        // exclamation icon, and 4 the normal circle with an alert icon.
        if (2 == transfer.getStatus()) {
            statusIconBackgroundRes = R.drawable.circle_alert;
            statusIconRes = R.drawable.ic_close_white_24dp;
        } else if (3 == transfer.getStatus()) {
            statusIconBackgroundRes = R.drawable.circle_warning;
            statusIconRes = R.drawable.ic_exclamation_white_24dp;
        } else if (4 == transfer.getStatus()) {
            statusIconBackgroundRes = R.drawable.circle_normal;
            statusIconRes = R.drawable.ic_alert_circle_white_24dp;
        } else {
            statusIconBackgroundRes = R.drawable.circle_normal;
            statusIconRes = R.drawable.ic_done_white_24dp;
        }

        // All three views are set on every bind, so a recycled row shows nothing left over from
        // the transfer it held before.
        holder.mNumber.setText(transfer.getInnerNumber());
        holder.mIcon.setImageResource(statusIconRes);
        holder.mIcon.setBackgroundResource(statusIconBackgroundRes);
        holder.mTotal.setText(CurrencyEntity.displayFormat(currency,
                transfer.getTotalAmount()));

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Extends the shared list in place without notifying observers; the caller must call a notify
     * method so the new rows are laid out.
     */
    public void addAll(List<ReceiptTransferEntity> list) {
        mList.addAll(list);
    }

    /**
     * Reaches only holders created after this call; existing rows keep the listener they were
     * built with.
     */
    public void setTransferItemClickListener(OnTransferRecyclerItemClickListener listener) {
        mListener = listener;
    }
}
