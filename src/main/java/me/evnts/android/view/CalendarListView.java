/*
 * Shows a horizontal strip of days, one item per date, where tapping a day reports it to a
 * listener and moves the highlight there. setPeriod installs a fresh adapter over the given list.
 * Each view holder keeps weak references to the listener, the date list and the adapter. The
 * adapter tracks the highlighted position in mSelected, starting at 0, and the holder's click
 * handler redraws the previous item and marks its own. Weekend days are drawn in red, other days
 * in the primary text colour.
 */
package me.evnts.android.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.evnts.android.R;
import me.evnts.android.util.Collects;

public class CalendarListView extends RelativeLayout {
    private ArrayList<Date> mPeriod;
    private RecyclerView mList;
    private OnCalendarListViewListener mCalendarListViewListener;

    /**
     * Returns fifteen dates: the start date itself followed by the next fourteen calendar days.
     * Each later date is built by adding one day to a running Calendar. Every date after the first
     * is a new instance that keeps the start's time of day.
     */
    public static ArrayList<Date> period(Date from) {
        final ArrayList<Date> dates = Collects.newArrayList();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(from);

        dates.add(from);

        for (int i = 0; i < 14; i++) {
            calendar.add(Calendar.DATE, 1);
            dates.add(calendar.getTime());
        }

        return dates;
    }

    public CalendarListView(Context context) {
        this(context, null);
    }

    public CalendarListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this view itself, so the list with id calendar_list_view_list
     * exists as soon as construction ends.
     */
    public CalendarListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.calendar_list_view, this, true);
        this.mList = (RecyclerView) findViewById(R.id.calendar_list_view_list);
    }

    public void setCalendarListViewListener(OnCalendarListViewListener calendarListViewListener) {
        this.mCalendarListViewListener = calendarListViewListener;
    }

    /**
     * Uses the listener passed here. The adapter gets it before setAdapter so that every holder it
     * creates receives it. Each call builds a new adapter, which puts the highlight back on
     * position 0.
     */
    public void setPeriod(ArrayList<Date> period,
                          OnCalendarListViewListener calendarListViewListener) {
        this.mPeriod = period;
        final CalendarAdapter adapter = new CalendarAdapter(period);
        adapter.setCalendarListViewListener(calendarListViewListener);
        mList.setLayoutManager(new LinearLayoutManager(
                getContext(), LinearLayoutManager.HORIZONTAL, false));
        mList.setItemAnimator(new DefaultItemAnimator());
        mList.setAdapter(adapter);
    }

    static class Holder extends RecyclerView.ViewHolder {
        private View mContent;
        private TextView mNumber;
        private TextView mTitle;

        /**
         * Weak references, so a holder does not by itself keep the listener, list or adapter
         * alive. A cleared reference skips that part of the click handling.
         */
        private WeakReference<OnCalendarListViewListener> mListener;
        private WeakReference<List<Date>> mList;
        private WeakReference<CalendarAdapter> mParent;

        public Holder(View view,
                      OnCalendarListViewListener listener,
                      List<Date> list, CalendarAdapter parent) {
            super(view);

            view.setClickable(true);
            mContent = view.findViewById(R.id.content);
            mNumber = (TextView) view.findViewById(R.id.number);
            mTitle = (TextView) view.findViewById(R.id.title);

            this.mListener = new WeakReference<>(listener);
            this.mList = new WeakReference<>(list);
            this.mParent = new WeakReference<>(parent);

            mContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the holder is not bound to an item right now, such as
                    // during a layout change, so the click is dropped.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final OnCalendarListViewListener innerListener = mListener.get();
                    final List<Date> innerList = mList.get();

                    if (innerListener != null && innerList != null) {
                        final Date date = innerList.get(getAdapterPosition());
                        innerListener.onCalendarListViewItemSelected(date);
                    }

                    final CalendarAdapter innerParent = mParent.get();

                    if (innerParent != null) {
                        // Rebinds the old item so onBindViewHolder clears its highlight, then
                        // records this position and highlights this view directly. With day 0
                        // highlighted, tapping day 3 rebinds item 0 and sets mSelected to 3.
                        final int deselected = innerParent.mSelected;
                        innerParent.notifyItemChanged(deselected);
                        innerParent.mSelected = getAdapterPosition();
                        mContent.setSelected(true);
                    }
                }
            });
        }
    }


    private static class CalendarAdapter extends RecyclerView.Adapter<Holder> {
        /**
         * "d" gives the day of month without padding and "E" the short weekday name, both in the
         * default locale.
         */
        private static final SimpleDateFormat NUMBER_FMT = new SimpleDateFormat("d");
        private static final SimpleDateFormat DAY_FMT = new SimpleDateFormat("E");
        private int mSelected = 0;
        private List<Date> mDates;
        private OnCalendarListViewListener mCalendarListViewListener;

        public CalendarAdapter(List<Date> dates) {
            this.mDates = dates;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.calendar_list_view_item,
                            parent, false);
            return new Holder(v, mCalendarListViewListener, mDates, this);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            final Context ctx = holder.mTitle.getContext();
            final Date date = mDates.get(position);
            // Set on every bind because recycled holders may still show an older highlight.
            if (mSelected == position) {
                holder.mContent.setSelected(true);
            } else {
                holder.mContent.setSelected(false);
            }

            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            holder.mNumber.setText(NUMBER_FMT.format(date));
            holder.mTitle.setText(DAY_FMT.format(date));

            // Calendar.getInstance uses the default time zone, the same one the formats use, so
            // the colour matches the weekday shown.
            final int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
            if (Calendar.SUNDAY == weekDay || Calendar.SATURDAY == weekDay) {
                holder.mNumber.setTextColor(ContextCompat.getColor(ctx, R.color.red));
                holder.mTitle.setTextColor(ContextCompat.getColor(ctx, R.color.red));
            } else {
                holder.mNumber.setTextColor(ContextCompat.getColor(ctx, R.color.primary_text));
                holder.mTitle.setTextColor(ContextCompat.getColor(ctx, R.color.primary_text));
            }
        }

        @Override
        public int getItemCount() {
            return mDates.size();
        }

        public void setCalendarListViewListener(
                OnCalendarListViewListener calendarListViewListener) {
            this.mCalendarListViewListener = calendarListViewListener;
        }
    }

    public interface OnCalendarListViewListener {
        void onCalendarListViewItemSelected(Date date);
    }
}
