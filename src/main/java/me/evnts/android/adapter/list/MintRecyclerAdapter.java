/*
 * Binds a list of MintFileEntity to rows that show the receipt title and modified date. Each
 * Holder takes the adapter's listener when it is created and keeps it only weakly. A click on the
 * row body or on the menu view is turned into a callback with the adapter position. The callbacks
 * pass a null entity, so the receiver must look the item up by position.
 */
package me.evnts.android.adapter.list;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import me.evnts.android.R;
import me.evnts.android.entity.mint.MintFileEntity;
import me.evnts.android.entity.mint.MintReceiptEntity;
import me.evnts.android.util.Dates;
import me.evnts.android.util.Strs;

public class MintRecyclerAdapter extends RecyclerView.Adapter<MintRecyclerAdapter.Holder> {

    /**
     * Tag put on the menu view at bind time. onClick treats any String tag as a menu click and
     * anything else as a row click.
     */
    public static final String MENU_TAG = "dt";

    private List<MintFileEntity> mReceipts;
    private OnMintRecyclerListener mMintRecyclerListener;

    public MintRecyclerAdapter(List<MintFileEntity> list) {
        mReceipts = list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int type) {
        final View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.mint_list_item, parent, false);
        // The current listener is passed to each new holder. Holders created before
        // setMintRecyclerListener keep the listener they were built with, so set it before the
        // list is shown.
        return new Holder(v, mMintRecyclerListener);
    }

    @Override
    public void onBindViewHolder(Holder holder, int pos) {
        final MintFileEntity entity = mReceipts.get(pos);
        final MintReceiptEntity r = entity.getReceipt();

        holder.mTitle.setText(Strs.nullToEmpty(r.getTitle()));
        holder.mNotice.setText(Dates.displayFormat(r.getModifiedAt()));
        holder.mSymbol.setBackgroundResource(R.drawable.circle_normal);

        // Only the menu view is tagged here; the container has no tag in this adapter, so its
        // clicks go to onMintItemClick.
        holder.mMenu.setTag(MENU_TAG);
    }

    @Override
    public int getItemCount() {
        return mReceipts.size();
    }

    public void setMintRecyclerListener(OnMintRecyclerListener listener) {
        mMintRecyclerListener = listener;
    }

    public static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View mContainer;

        TextView mSymbol;
        TextView mTitle;
        TextView mNotice;
        TextView mMenu;

        /**
         * Held weakly, so the holder does not keep the listener alive; once it is collected,
         * clicks are dropped silently.
         */
        private WeakReference<OnMintRecyclerListener> mListenerRef;

        public Holder(View view, OnMintRecyclerListener listener) {
            super(view);
            mContainer = view.findViewById(R.id.container);

            mSymbol = (TextView) view.findViewById(R.id.symbol);
            mTitle = (TextView) view.findViewById(R.id.title);
            mNotice = (TextView) view.findViewById(R.id.notice);
            mMenu = (TextView) view.findViewById(R.id.menu);

            mContainer.setOnClickListener(this);
            mMenu.setOnClickListener(this);

            mListenerRef = new WeakReference<OnMintRecyclerListener>(listener);
        }

        @Override
        public void onClick(View view) {
            final Object tag = view.getTag();
            // Can be RecyclerView.NO_POSITION (-1) when the holder is no longer bound to a
            // position; such a click is let go.
            final int pos = getAdapterPosition();
            if (RecyclerView.NO_POSITION == pos) {
                return;
            }
            final OnMintRecyclerListener listener = mListenerRef.get();

            if (tag != null && tag instanceof String) {
                if (listener != null) {
                    // The tapped view is passed as the anchor; the entity is always null here.
                    listener.onMintItemMenu(view, null, pos);
                }
            } else {
                if (listener != null) {
                    listener.onMintItemClick(null, pos);
                }
            }
        }

    }

    public interface OnMintRecyclerListener {

        void onMintItemClick(@Nullable MintFileEntity entity, int pos);

        void onMintItemMenu(View anchor, @Nullable MintFileEntity entity, int pos);
    }

}
