/*
 * Shows nearby places in a RecyclerView, one row per place with its title and address, and reports
 * a tap on a row to a listener with the row's position and place. The adapter keeps the caller's
 * list object and hands that same object to every holder it creates, so binding, the item count
 * and click lookup all read one list. Each holder gets the listener when it is created, so
 * setNearbyPlacesItemClickListener has to be called before the RecyclerView creates holders;
 * holders made earlier keep the listener that was set at that time.
 */
package me.evnts.android.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.List;

import me.evnts.android.R;
import me.evnts.android.util.Strs;

public class NearbyPlacesRecyclerAdapter extends RecyclerView.Adapter<NearbyPlacesRecyclerAdapter.Holder> {

    private NearbyPlacesRecyclerItemClickListener mListener;
    private List<NearbyPlace> mList;

    public static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View mContainer;
        private TextView mTitle;
        private TextView mAddress;

        /**
         * Weak references, so a holder does not keep the listener or the list reachable; once
         * either has been collected, taps are silently ignored.
         */
        private WeakReference<NearbyPlacesRecyclerItemClickListener> mListener;
        private WeakReference<List<NearbyPlace>> mList;

        public Holder(View v, NearbyPlacesRecyclerItemClickListener listener, List<NearbyPlace> list) {
            super(v);
            mContainer = v.findViewById(R.id.container);
            mTitle = (TextView) v.findViewById(R.id.title);
            mAddress = (TextView) v.findViewById(R.id.description);

            mContainer.setOnClickListener(this);

            mListener = new WeakReference<NearbyPlacesRecyclerItemClickListener>(listener);
            mList = new WeakReference<List<NearbyPlace>>(list);
        }

        @Override
        public void onClick(View v) {
            NearbyPlacesRecyclerItemClickListener pListener = mListener.get();
            List<NearbyPlace> pList = mList.get();
            // NO_POSITION comes back while the row has no valid adapter position, for example just
            // after its item was removed; such taps are dropped rather than used as a list index.
            int pos = getAdapterPosition();
            if (pListener != null && pList != null && pos != RecyclerView.NO_POSITION)
                pListener.onResolvedSuggestsRecyclerItemClick(pos,pList.get(pos));
        }
    }

    public NearbyPlacesRecyclerAdapter(List<NearbyPlace> list) {
        mList = list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nearby_places_list_item, parent, false);
        return new Holder(v, mListener, mList);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        NearbyPlace p = mList.get(position);
        holder.mTitle.setText(Strs.nullToEmpty(p.getTitle()));
        holder.mAddress.setText(Strs.nullToEmpty(p.getAddress()));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setNearbyPlacesItemClickListener(NearbyPlacesRecyclerItemClickListener listener) {
        mListener = listener;
    }

    public interface NearbyPlacesRecyclerItemClickListener {
        public void onResolvedSuggestsRecyclerItemClick(int position, NearbyPlace item);
    }

    /**
     * Value object with a place's title, address and coordinates; the adapter displays only title
     * and address, and the coordinates reach the click listener with the item.
     */
    public static class NearbyPlace {

        private String mTitle;
        private String mAddress;
        private LatLng mLatLng;

        public NearbyPlace(String title, String address, LatLng coordinates){
            mTitle = title;
            mAddress = address;
            mLatLng = coordinates;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getAddress() {
            return mAddress;
        }

        public LatLng getLatLng() {
            return mLatLng;
        }
    }

}
