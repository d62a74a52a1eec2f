/*
 * Binds a list of schedule time entries to rows: each row shows the entry's time as its title, and
 * a description that is either a "not available" text or the entry's formatted date. Rows are
 * tapped through the nested Holder, which reports the position, the entry and the shared
 * PriceEntity to a registered listener. The adapter and every Holder refer to the same list
 * instance, so edits to that list are visible to click handling. Call setScheduleRecyclerItemClick
 * before the RecyclerView creates holders, because each Holder receives the listener only once, at
 * construction.
 */
package me.evnts.android.adapter.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import me.evnts.android.R;
import me.evnts.android.entity.product.PriceEntity;
import me.evnts.android.entity.product.ScheduleLayoutEntity;
import me.evnts.android.util.Strs;

public class ScheduleRecyclerAdapter extends RecyclerView.Adapter<ScheduleRecyclerAdapter.Holder> {

    /**
     * One formatter shared by all instances, using the default locale; an English locale gives a
     * full weekday, two-digit day and short month, such as "Monday, 05 Mar".
     */
    private final static DateFormat ENTRY_FORMAT = new SimpleDateFormat("EEEE, dd MMM");

    private List<ScheduleLayoutEntity.LayoutTimeEntry> mList;
    private OnScheduleRecyclerItemClickListener mListener;
    private PriceEntity mParent;

    public interface OnScheduleRecyclerItemClickListener {

        void onScheduleRecyclerItemClick(int pos, ScheduleLayoutEntity.LayoutTimeEntry layoutTimeEntity,
                                         PriceEntity priceEntity);
    }

    public static class Holder extends RecyclerView.ViewHolder {

        /**
         * Weak references let a recycled Holder avoid keeping the listener, list or price entity
         * alive; once any of them is collected, the click guard below skips the callback.
         */
        private WeakReference<OnScheduleRecyclerItemClickListener> mListener;
        private WeakReference<List<ScheduleLayoutEntity.LayoutTimeEntry>> mList;
        private WeakReference<PriceEntity> mParent;
        private View mContainer;
        private TextView mTitle;
        private TextView mDescription;

        public Holder(View v, OnScheduleRecyclerItemClickListener listener,
                      List<ScheduleLayoutEntity.LayoutTimeEntry> list, PriceEntity parent) {
            super(v);
            mContainer = v.findViewById(R.id.container);
            mTitle = v.findViewById(R.id.title);
            mDescription = v.findViewById(R.id.description);

            mListener = new WeakReference<>(listener);
            mList = new WeakReference<>(list);
            mParent = new WeakReference<>(parent);
            // The position is read at click time rather than at bind time, so a row that has moved
            // since binding still reports its current index into the list.
            mContainer.setOnClickListener(view -> {
                OnScheduleRecyclerItemClickListener outerListener = mListener.get();
                List<ScheduleLayoutEntity.LayoutTimeEntry> outerList = mList.get();
                PriceEntity outerPriceEntity = mParent.get();
                int pos = getAdapterPosition();
                // NO_POSITION comes back while the holder is being removed or the adapter is
                // updating. The price entity is not checked and may reach the listener as null.
                if (null != outerListener && null != outerList && RecyclerView.NO_POSITION != pos) {
                    outerListener.onScheduleRecyclerItemClick(pos, outerList.get(pos), outerPriceEntity);
                }
            });
        }
    }

    public ScheduleRecyclerAdapter(List<ScheduleLayoutEntity.LayoutTimeEntry> list, PriceEntity parent) {
        mList = list;
        mParent = parent;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.schedule_list_item, parent, false);
        // Passes the listener held at this moment; holders created before the setter is called
        // keep a null listener, and their clicks do nothing.
        return new Holder(v, mListener, mList, mParent);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ScheduleLayoutEntity.LayoutTimeEntry layoutTimeEntry = mList.get(position);
        Context context = holder.mTitle.getContext();
        holder.mTitle.setText(layoutTimeEntry.getTime());

        // Both branches set the title colour because views are recycled: without the reset, a free
        // slot bound into a view that last showed a booked entry would stay red.
        if (layoutTimeEntry.isBooked()) {
            holder.mTitle.setTextColor(ContextCompat
                    .getColor(context, R.color.red));
            holder.mDescription.setText(R.string.schedule_not_available);
        } else {
            holder.mTitle.setTextColor(ContextCompat
                    .getColor(context, R.color.primary_text));
            holder.mDescription.setText(Strs.capitalize(ENTRY_FORMAT.format(layoutTimeEntry.getDate())));
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Only affects holders created after this call, so register before the list is first laid out.
     */
    public void setScheduleRecyclerItemClick(OnScheduleRecyclerItemClickListener listener) {
        mListener = listener;
    }

}
