/*
 * Shows local taxi orders as rows with a car title, a status icon over a coloured circle, and a
 * status description. The local status selects one of four icon and text sets, and a pending order
 * that is still within its time estimate shows that estimate through a format string. Holder
 * forwards taps to a listener with the clicked position and order. The adapter and its holders
 * share one list, which addAll extends in place. The listener must be set before holders are
 * created, because each Holder takes it only once, in its constructor.
 */
package me.evnts.android.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import me.evnts.android.R;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;

public class TaxiOrdersRecyclerAdapter extends RecyclerView.Adapter<TaxiOrdersRecyclerAdapter.Holder> {

    private OnTaxiOrdersRecyclerItemClickListener mListener;
    private List<LocalTaxiOrderEntity> mList;

    public interface OnTaxiOrdersRecyclerItemClickListener {
        void onTaxiOrdersRecyclerItemClick(int pos, LocalTaxiOrderEntity taxiOrder);
    }

    public static class Holder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * Held weakly so that a Holder kept by the RecyclerView pool does not keep the listener or
         * the list alive; if either has been collected, taps are ignored.
         */
        private WeakReference<OnTaxiOrdersRecyclerItemClickListener> mListener;
        private WeakReference<List<LocalTaxiOrderEntity>> mList;
        private View mContainer;
        private ImageView mIcon;
        private TextView mTitle;
        private TextView mDesc;

        public Holder(View v, OnTaxiOrdersRecyclerItemClickListener listener,
                      List<LocalTaxiOrderEntity> list) {
            super(v);
            mContainer = v.findViewById(R.id.container);
            mIcon = v.findViewById(R.id.icon);
            mTitle = (TextView) v.findViewById(R.id.title);
            mDesc = (TextView) v.findViewById(R.id.description);
            // The click target is the container view found in the row, not the whole item view, so
            // taps outside the container are not reported.
            mContainer.setOnClickListener(this);
            mListener = new WeakReference<>(listener);
            mList = new WeakReference<>(list);
        }

        @Override
        public void onClick(View v) {
            OnTaxiOrdersRecyclerItemClickListener outerListener = mListener.get();
            List<LocalTaxiOrderEntity> outerList = mList.get();
            int pos = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION during removal or pending adapter updates;
            // the guard keeps outerList.get from receiving -1.
            if (null != outerListener && null != outerList && RecyclerView.NO_POSITION != pos) {
                outerListener.onTaxiOrdersRecyclerItemClick(pos, outerList.get(pos));
            }
        }
    }

    public TaxiOrdersRecyclerAdapter(List<LocalTaxiOrderEntity> list) {
        mList = list;
    }

    @Override
    public TaxiOrdersRecyclerAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.taxi_orders_recycler_item, parent, false);
        // The listener is captured at creation, so calling setTaxiOrderItemClickListener later
        // does not reach holders that already exist.
        return new Holder(v, mListener, mList);
    }

    @Override
    public void onBindViewHolder(TaxiOrdersRecyclerAdapter.Holder holder, int position) {
        Context context = holder.mTitle.getContext();
        LocalTaxiOrderEntity localTaxiOrder = mList.get(position);
        // Loaded on every bind but used only in the pending branch, when the time estimate has not
        // run out.
        String eatString = context.getString(R.string.taxi_eat_fmt);
        int localTaxiOrderStatus = localTaxiOrder.getLocalStatus();
        holder.mTitle.setText(localTaxiOrder.getCar());
        // Every branch sets the image, the background and the text, so a recycled row never keeps
        // another order's icon or description.
        if (LocalTaxiOrderEntity.LOCAL_STATUS_COMPLETED == localTaxiOrderStatus) {
            holder.mIcon.setImageResource(R.drawable.ic_done_white_24dp);
            holder.mIcon.setBackgroundResource(R.drawable.circle_normal);
            holder.mDesc.setText(R.string.taxi_order_status_completed);
        } else if (LocalTaxiOrderEntity.LOCAL_STATUS_PENDING == localTaxiOrderStatus) {
            holder.mIcon.setImageResource(R.drawable.ic_exclamation_white_24dp);
            holder.mIcon.setBackgroundResource(R.drawable.circle_warning);
            // Once isEatOver is true, the generic pending text replaces the minute count; until
            // then the minutes string fills taxi_eat_fmt.
            if (localTaxiOrder.isEatOver()) {
                holder.mDesc.setText(R.string.taxi_order_status_pending);
            } else {
                holder.mDesc.setText(String.format(eatString, localTaxiOrder.toEatMinutesString()));
            }
        } else if (LocalTaxiOrderEntity.LOCAL_STATUS_PARTIALLY_COMPLETED == localTaxiOrderStatus) {
            holder.mIcon.setImageResource(R.drawable.ic_cash_white_24dp);
            holder.mIcon.setBackgroundResource(R.drawable.circle_blue);
            holder.mDesc.setText(R.string.taxi_order_status_partially);
        } else {
            holder.mIcon.setImageResource(R.drawable.ic_close_white_24dp);
            holder.mIcon.setBackgroundResource(R.drawable.circle_alert);
            holder.mDesc.setText(R.string.taxi_order_status_declined);
        }

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Appends to the same list the holders reference, but notifies no observers; the caller has to
     * call a notify method so the RecyclerView picks up the new rows.
     */
    public void addAll(List<LocalTaxiOrderEntity> list) {
        mList.addAll(list);
    }

    /**
     * Set this before the first layout pass; holders built earlier keep whatever listener they
     * were given.
     */
    public void setTaxiOrderItemClickListener(OnTaxiOrdersRecyclerItemClickListener listener) {
        mListener = listener;
    }
}
