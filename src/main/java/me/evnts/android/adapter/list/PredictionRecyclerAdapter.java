/*
 * Shows place autocomplete predictions in a RecyclerView and reports a tapped row's position and
 * prediction to a listener. Each row splits the prediction's description: the part before the
 * first comma becomes the title, and the full description is the second line. The caller's list is
 * shared with every holder, and the listener is copied into each holder when it is created, so it
 * must be set before holders are created.
 */
package me.evnts.android.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import me.evnts.android.R;
import me.evnts.android.fragment.TaxiMapFragment;
import me.evnts.android.util.Strs;

public class PredictionRecyclerAdapter extends RecyclerView.Adapter<PredictionRecyclerAdapter.Holder> {

    private OnPredictionRecyclerItemClickListener mListener;
    private List<TaxiMapFragment.PlaceAutocomplete> mList;

    public static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View mContainer;
        private TextView mTitle;
        private TextView mDesc;

        /**
         * Held weakly; a collected listener or list makes taps do nothing.
         */
        private WeakReference<OnPredictionRecyclerItemClickListener> mListener;
        private WeakReference<List<TaxiMapFragment.PlaceAutocomplete>> mList;

        public Holder(View v, OnPredictionRecyclerItemClickListener listener, List<TaxiMapFragment.PlaceAutocomplete> list) {
            super(v);
            mContainer = v.findViewById(R.id.container);
            mTitle = (TextView) v.findViewById(R.id.title);
            mDesc = (TextView) v.findViewById(R.id.description);

            mContainer.setOnClickListener(this);

            mListener = new WeakReference<OnPredictionRecyclerItemClickListener>(listener);
            mList = new WeakReference<List<TaxiMapFragment.PlaceAutocomplete>>(list);
        }

        @Override
        public void onClick(View v) {
            OnPredictionRecyclerItemClickListener pListener = mListener.get();
            List<TaxiMapFragment.PlaceAutocomplete> pList = mList.get();
            // Taps on a row without a valid adapter position are dropped.
            int pos = getAdapterPosition();
            if (pListener != null && pList != null && pos != RecyclerView.NO_POSITION)
                pListener.onPredictionRecyclerItemClick(pos,pList.get(pos));
        }
    }

    public PredictionRecyclerAdapter(List<TaxiMapFragment.PlaceAutocomplete> list) {
        mList = list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.prediction_recycler_item, parent, false);
        return new Holder(v, mListener, mList);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        TaxiMapFragment.PlaceAutocomplete p = mList.get(position);
        String desc = Strs.nullToEmpty(p.getDescription());
        // The title is the description up to the first comma: for "Main St 5, Springfield", idx is
        // 9 and the title is "Main St 5". A description with no comma is used whole as the title.
        String title = desc; int idx = desc.indexOf(',');
        if (-1 != idx) title = Strs.nullToEmpty(desc.substring(0, idx));
        holder.mTitle.setText(title);
        holder.mDesc.setText(desc);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setPredictionItemClickListener(OnPredictionRecyclerItemClickListener listener) {
        mListener = listener;
    }

    public interface OnPredictionRecyclerItemClickListener {
        public void onPredictionRecyclerItemClick(int position, TaxiMapFragment.PlaceAutocomplete item);
    }

}
