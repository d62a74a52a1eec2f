/*
 * A RecyclerView that asks a listener for more items as scrolling nears the end of what has
 * loaded. A scroll listener compares how far the visible items reach against a threshold. The
 * threshold starts two items short of one step and grows by a step each time it fires, until the
 * state is STATE_DONE. Setting an adapter resets the state to loading and the step to the default,
 * so a custom step must be set after setAdapter.
 */
package me.evnts.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import me.evnts.android.R;

public class EndlessRecyclerView extends RecyclerView {
    public static final int DEFAULT_STEP = 20;
    public static final int DEFAULT_THRESHOLD = 2;

    public static final int STATE_LOADING = 0x1000;
    public static final int STATE_DONE = 0x2000;

    private int mState;
    private OnEndlessRecyclerShiftListener mEndlessShiftListener;
    private int mShiftStep = DEFAULT_STEP;
    /**
     * With the default step of 20 the first threshold is 18; setShiftStep resets it to the new
     * step minus 2.
     */
    private int mNextThreshold = mShiftStep - DEFAULT_THRESHOLD;

    public EndlessRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new LocalScrollListener());
    }

    public EndlessRecyclerView(Context context) {
        this(context, null);
    }

    public EndlessRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setRecyclerState(int state) {
        this.mState = state;
    }

    public int getRecyclerState() {
        return mState;
    }

    public void setEndlessRecyclerShiftListener(
            OnEndlessRecyclerShiftListener shiftListener) {
        this.mEndlessShiftListener = shiftListener;
    }

    public int getShiftStep() {
        return mShiftStep;
    }

    public void setShiftStep(int shiftStep) {
        mShiftStep = shiftStep;
        mNextThreshold = mShiftStep - DEFAULT_THRESHOLD;
    }

    /**
     * A page shorter than the step is taken as the last one. With a step of 20, a page of 13 gives
     * true and a page of 20 gives false; null gives false.
     */
    public <T> boolean isDone(T[] entities) {
        return entities != null && entities.length < getShiftStep();
    }

    public <T> boolean isDone(List<T> entities) {
        return entities != null && entities.size() < getShiftStep();
    }

    public boolean isDone() {
        return getAdapter() != null && getAdapter().getItemCount() < getShiftStep();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        setRecyclerState(STATE_LOADING);
        setShiftStep(DEFAULT_STEP);
    }

    public static class MarginDecorator extends RecyclerView.ItemDecoration {
        private int mMargin;

        public MarginDecorator(Context ctx) {
            mMargin = ctx.getResources().getDimensionPixelSize(R.dimen.recycler_grid_item_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, State state) {
            // Half the margin on each side, so neighbouring items sit one full margin apart while
            // the outer edges get half.
            outRect.set(mMargin / 2, mMargin / 2, mMargin / 2, mMargin / 2);
        }


    }

    private class LocalScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            final LayoutManager manager = getLayoutManager();

            final boolean isDone = getRecyclerState() == STATE_DONE;

            final int vCount, tCount;
            final int first;
            vCount = getChildCount();
            tCount = manager.getItemCount();

            // The layout manager must be a LinearLayoutManager or a subclass such as
            // GridLayoutManager; any other kind throws ClassCastException here.
            first = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();

            if (mEndlessShiftListener != null && !isDone) {
                // Adds the first visible position to the attached child count. With the defaults,
                // first visible 10 plus 8 children reaches 18 and fires.
                if (first + vCount >= mNextThreshold) {
                    // Advances before calling the listener, so later scroll events do not fire
                    // again for the same page: 18, then 38, then 58 with a step of 20.
                    mNextThreshold += mShiftStep;
                    // tCount is the item count before the next page arrives, so it can serve as
                    // that page's offset.
                    mEndlessShiftListener.onEndlessRecyclerStepShifted(tCount, mShiftStep);
                }
            }
        }
    }


    public interface OnEndlessRecyclerShiftListener {
        void onEndlessRecyclerStepShifted(int itemCount, int shiftStep);
    }
}
