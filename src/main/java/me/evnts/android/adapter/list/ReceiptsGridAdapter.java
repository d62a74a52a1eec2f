/*
 * Shows receipt entries in a RecyclerView grid using the product cell layout. Each cell has the
 * product's poster, its title, a number line built from the receipt id, and an icon for the
 * receipt's state; taps are reported with the clicked view, position and entry. Binding resets the
 * footer, tags it with a fresh PaletteTarget and has Glide load the poster. When the bitmap
 * arrives, the footer background and text colors animate to colors from the poster, reused from
 * mPaletteCache when that position already has some and otherwise generated with Palette. The
 * caller's list is shared with the holders and with addAll, and the listener reaches holders only
 * when they are created, so it must be set first.
 */
package me.evnts.android.adapter.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.lang.ref.WeakReference;
import java.util.List;

import me.evnts.android.R;
import me.evnts.android.entity.receipt.ReceiptProductEntity;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Uris;
import me.evnts.android.util.Views;

@SuppressWarnings({ "unused", "UnusedDeclaration" })
public class ReceiptsGridAdapter extends RecyclerView.Adapter<ReceiptsGridAdapter.Holder> {

    private OnReceiptsListItemClickListener mListener;
    private List<ReceiptProductEntity> mList;

    // Maps a bind position to the colors its poster produced. It is keyed by position, not by
    // receipt, and is filled only by Palette runs that found a swatch.
    private SparseArray<ViewColorPalette> mPaletteCache = new SparseArray<ViewColorPalette>();

    // Animations run from these ARGB values toward the poster's colors: partly transparent black
    // for the footer and fully transparent white for the text.
    private static final int DEFAULT_FOOTER_COLOR = 0x77000000;
    private static final int DEFAULT_TEXT_COLOR = 0x00FFFFFF;

    public static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View mContainer;
        private ImageView mPoster;
        private View mFooter;
        private TextView mTitle;
        private TextView mNotice;
        private TextView mSymbol;
        // The layout's own text colors, put back on each bind.
        private ColorStateList mTitleColors;
        private ColorStateList mNoticeColors;
        private ColorStateList mSymbolColors;

        /**
         * Weak references: a collected listener or list turns taps into no-ops.
         */
        private WeakReference<OnReceiptsListItemClickListener> mListenerRef;
        private WeakReference<List<ReceiptProductEntity>> mListRef;

        public Holder(View v, OnReceiptsListItemClickListener listener, List<ReceiptProductEntity> list) {
            super(v);
            mContainer = v.findViewById(R.id.container);
            mPoster = (ImageView) v.findViewById(R.id.poster);
            mFooter = v.findViewById(R.id.footer);
            mTitle = (TextView) v.findViewById(R.id.title);
            mNotice = (TextView) v.findViewById(R.id.notice);
            mSymbol = (TextView) v.findViewById(R.id.symbol);
            mTitleColors = mTitle.getTextColors();
            mNoticeColors = mNotice.getTextColors();
            mSymbolColors = mSymbol.getTextColors();

            mContainer.setOnClickListener(this);

            mListenerRef = new WeakReference<OnReceiptsListItemClickListener>(listener);
            mListRef = new WeakReference<List<ReceiptProductEntity>>(list);
        }

        @Override
        public void onClick(View v) {
            OnReceiptsListItemClickListener pListener = mListenerRef.get();
            List<ReceiptProductEntity> pList = mListRef.get();
            // Skips taps on rows with no valid adapter position, such as one whose item was just
            // removed.
            int pos = getAdapterPosition();
            if (pListener != null && pList != null && pos != RecyclerView.NO_POSITION)
                pListener.onReceiptsListItemClick(v, pos, pList.get(pos));
        }
    }

    public ReceiptsGridAdapter(List<ReceiptProductEntity> list) {
        mList = list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the product cell layout, so a receipt cell has the same views as a product cell.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_list_item, parent, false);
        return new Holder(v, mListener, mList);
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        ReceiptProductEntity ticket = mList.get(position);
        Context ctx = holder.mTitle.getContext();

        // Format string from resources; the receipt id is filled into it with String.format below.
        String format = ctx.getString(R.string.ticket_number_format);
        String cover = Uris.unSecureUrl(Strs.emptyToNull(ticket.getProduct().getImageUrl()));

        // Footer and text go back to the layout's colors, so a recycled row keeps none of the
        // previous ticket's while this poster loads or when it gives no color pair.
        Views.setBackground(null, holder.mFooter);
        holder.mTitle.setTextColor(holder.mTitleColors);
        holder.mNotice.setTextColor(holder.mNoticeColors);
        holder.mSymbol.setTextColor(holder.mSymbolColors);
        ViewTarget content = new ViewTarget(holder.mFooter, holder.mTitle, holder.mNotice, holder.mSymbol);
        // Holds this position so the callback caches under the position the row was bound at.
        PaletteTarget target = new PaletteTarget(holder.mPoster, content, position, mPaletteCache);
        // Marks the footer's current target, so colors generated for an earlier bind are not shown.
        holder.mFooter.setTag(target);

        // Loading is asynchronous; colors change only when the target's onResourceReady runs.
        Glide.with(ctx).load(cover).asBitmap().into(target);

        holder.mTitle.setText(ticket.getProduct().getTitle());
        // In receipt cells the notice line shows the receipt id through the format string instead
        // of a date.
        holder.mNotice.setText(String.format(format, ticket.getReceipt().getId()));

        // The checks run in this order, so a blocked receipt shows the blocked icon even if it was
        // also returned or checked, and a returned one wins over a check-in time. Only a receipt
        // to which none of these apply gets the plain icon.
        if (ticket.getReceipt().isBlocked())
            holder.mSymbol.setText(R.string.icon_exclamation_circle);
        else if (ticket.getReceipt().isReturned())
            holder.mSymbol.setText(R.string.icon_o_up);
        else if (ticket.getReceipt().getCheckedAt() != null)
            holder.mSymbol.setText(R.string.icon_check_circle);
        else
            holder.mSymbol.setText(R.string.icon_o);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    // Appends to the shared list without notifying, so the caller has to tell the RecyclerView
    // about the new items.
    public void addAll(List<ReceiptProductEntity> list) {
        mList.addAll(list);
    }

    public void setReceiptsListItemClickListener(OnReceiptsListItemClickListener l) {
        mListener = l;
    }

    // The footer and its three text views that take one poster's colors.
    private static class ViewTarget {

        private View mContent;
        private TextView mTitle;
        private TextView mNotice;
        private TextView mSymbol;

        public ViewTarget(View content, TextView title, TextView notice, TextView symbol) {
            mContent = content;
            mTitle = title;
            mNotice = notice;
            mSymbol = symbol;
        }

        public View getContent() {
            return mContent;
        }

        public TextView getTitle() {
            return mTitle;
        }

        public TextView getNotice() {
            return mNotice;
        }

        public TextView getSymbol() {
            return mSymbol;
        }
    }

    // Background color and matching text color from one poster.
    private static class ViewColorPalette {

        private int mContent;
        private int mText;

        public ViewColorPalette(int content, int text) {
            mContent = content;
            mText = text;
        }

        public int getContent() {
            return mContent;
        }

        public int getText() {
            return mText;
        }
    }

    // Bitmap target for the poster view that, after showing the bitmap, colors the footer views
    // grouped in its ViewTarget.
    private class PaletteTarget extends BitmapImageViewTarget
    {
        private int mPos;
        private ViewTarget mTarget;
        private WeakReference<SparseArray<ViewColorPalette>> mCacheRef;

        public PaletteTarget(ImageView view, ViewTarget target, int position, SparseArray<ViewColorPalette> cache) {
            super(view);
            mPos = position;
            mTarget = target;
            mCacheRef = new WeakReference<SparseArray<ViewColorPalette>>(cache);
        }

        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
            // Displays the bitmap first; coloring follows.
            super.onResourceReady(bitmap, anim);

            SparseArray<ViewColorPalette> cache = mCacheRef.get();
            final ViewTarget target = mTarget;

            if (cache != null && target != null) {
                // On a cache hit, the views animate to the stored colors at once without
                // regenerating them.
                ViewColorPalette colors = cache.get(mPos);
                if (colors != null) {
                    Views.animateBackgroundColor(target.getContent(),
                            DEFAULT_FOOTER_COLOR, colors.getContent());
                    Views.animateTextColor(target.getTitle(),
                            DEFAULT_TEXT_COLOR, colors.getText());
                    Views.animateTextColor(target.getNotice(),
                            DEFAULT_TEXT_COLOR, colors.getText());
                    Views.animateTextColor(target.getSymbol(),
                            DEFAULT_TEXT_COLOR, colors.getText());
                } else {
                    final SparseArray<ViewColorPalette> finalCache = cache;
                    Palette.Builder builder = new Palette.Builder(bitmap);
                    // generate works in the background and calls onGenerated later, possibly after
                    // the row was bound again.
                    builder.generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette p) {
                            // Only the target still tagged on the footer may apply colors. For
                            // example, a cell bound at position 2 and rebound at position 7 before
                            // generation completes carries the position-7 target, so the
                            // position-2 result is dropped and not cached.
                            if (p != null && target.getContent().getTag() == PaletteTarget.this) {
                                Palette.Swatch swatch;
                                swatch = p.getLightMutedSwatch();
                                // When the poster yields no light muted swatch, nothing is cached
                                // or animated and the layout's colors stay.
                                if (swatch != null) {
                                    int content = swatch.getRgb();
                                    int text = swatch.getTitleTextColor();
                                    finalCache.put(mPos, new ViewColorPalette(content, text));
                                    Views.animateBackgroundColor(target.getContent(),
                                            DEFAULT_FOOTER_COLOR, content);
                                    Views.animateTextColor(target.getTitle(),
                                            DEFAULT_TEXT_COLOR, text);
                                    Views.animateTextColor(target.getNotice(),
                                            DEFAULT_TEXT_COLOR, text);
                                    Views.animateTextColor(target.getSymbol(),
                                            DEFAULT_TEXT_COLOR, text);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    public interface OnReceiptsListItemClickListener {
        /**
         * anchor is the container that was clicked.
         */
        public void onReceiptsListItemClick(View anchor, int position, ReceiptProductEntity receipt);
    }
}
