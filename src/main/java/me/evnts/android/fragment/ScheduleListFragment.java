/*
 * Lets the user pick a day and a time for a product at a given price. onCreate takes the product's
 * schedule layout named by the price and builds a map from formatted day keys to time entries,
 * leaving out the price's own schedule entries. It then parses each key into a Date. onViewCreated
 * sorts those dates into the calendar, lists the earliest day's times at once, and swaps the list
 * when another day is picked. A tapped time is formatted with DAY_TIME_FORMAT and passed to the
 * registered listener, if there is one.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.inject.InjectView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.evnts.android.R;
import me.evnts.android.adapter.list.ScheduleRecyclerAdapter;
import me.evnts.android.entity.IaEntity;
import me.evnts.android.entity.product.PriceEntity;
import me.evnts.android.entity.product.ProductEntity;
import me.evnts.android.entity.product.ScheduleLayoutEntity;
import me.evnts.android.util.Collects;
import me.evnts.android.util.Strs;
import me.evnts.android.view.CalendarListView;

import org.apache.commons.lang3.ArrayUtils;

public class ScheduleListFragment extends BaseFragment {
    public static final String PRODUCT_EXTRA = "product_extra_key";
    public static final String PRICE_EXTRA = "price_extra_key";

    /**
     * Dates collector
     */
    private ArrayList<Date> mCalendarLayout = new ArrayList<Date>();

    /**
     * Product schedule map
     */
    private Map<String, List<ScheduleLayoutEntity.LayoutTimeEntry>> mScheduleLayout;


    @InjectView(R.id.schedule_calendar)
    private CalendarListView mCalendar;

    @InjectView(R.id.schedule_recycler)
    private RecyclerView mRecycler;


    /**
     * Product entity
     */
    private ProductEntity mProduct;

    /**
     * Related price entity
     */
    private PriceEntity mPrice;

    /**
     * Schedule listener
     */
    private OnScheduleSelectedListener mScheduleSelectedListener;


    /**
     * Static fragment initializer
     * @param product {@link ProductEntity} to use
     * @param price {@link PriceEntity} to apply
     * @return {@link me.evnts.android.fragment.ScheduleListFragment} object
     */
    public static ScheduleListFragment newInstance(final ProductEntity product, final PriceEntity price) {
        final ScheduleListFragment fragment = new ScheduleListFragment();

        final Bundle args = new Bundle();
        args.putSerializable(PRODUCT_EXTRA, product);
        args.putSerializable(PRICE_EXTRA, price);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mProduct and mPrice are used just below, so both arguments are required; newInstance
        // supplies them.
        final Bundle args = getArguments();
        if (args != null) {
            mProduct  = (ProductEntity) args.getSerializable(PRODUCT_EXTRA);
            mPrice  = (PriceEntity) args.getSerializable(PRICE_EXTRA);
        }

        // A missing layout uuid becomes an empty string before the lookup. If no layout is found,
        // the map stays null and no days are listed.
        final String uuid = Strs.nullToEmpty(mPrice.getScheduleLayoutUuid());
        final ScheduleLayoutEntity entity = mProduct.getScheduleLayout(uuid);
        if (entity != null) {
            // Any failure while building the layout or parsing a key is swallowed. A parse error
            // partway through leaves only the days parsed up to that point.
            try {
                // Defaults to an empty list, so nothing is excluded when the price has no schedule
                // entries.
                List<String> excludes = new ArrayList<String>();
                final IaEntity<String> entries = mPrice.getScheduleEntries();
                if (entries != null && ArrayUtils.isNotEmpty(entries.getItems())) {
                    excludes = Arrays.asList(entries.getItems());
                }
                mScheduleLayout = entity.layout(excludes);
                // Each key is a day formatted with DAY_FORMAT, and parsing it gives the Date shown
                // in the calendar. The picked Date is formatted again to find its key, so the two
                // forms must round-trip.
                for (final String key : mScheduleLayout.keySet()) {
                    mCalendarLayout.add(ScheduleLayoutEntity.DAY_FORMAT.parse(key));
                }
            } catch (final Exception e) {
                // Layout errors are ignored
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.schedule_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.time);

        final Context ctx = getBaseActivity().getApplicationContext();
        mRecycler.setLayoutManager(new LinearLayoutManager(ctx));
        mRecycler.setItemAnimator(new DefaultItemAnimator());

        // Sort and use period
        Collections.sort(mCalendarLayout);
        // Sorting comes first because the dates follow map key iteration, and the Map interface
        // does not promise date order. The callback formats the given day back to a key and shows
        // that day's times. A day with no entries, or a key missing from the map, leaves the
        // current list in place.
        mCalendar.setPeriod(mCalendarLayout,(day) -> {
            final String key = ScheduleLayoutEntity.DAY_FORMAT.format(day);
            final List<ScheduleLayoutEntity.LayoutTimeEntry> entries = mScheduleLayout.get(key);
            if (!Collects.isEmpty(entries)) {
                ScheduleRecyclerAdapter adapter = new ScheduleRecyclerAdapter(entries, mPrice);
                // Each tapped time becomes a DAY_TIME_FORMAT string of its date. With no listener
                // registered, the tap does nothing.
                adapter.setScheduleRecyclerItemClick((pos, entry, price) -> {
                    if (mScheduleSelectedListener != null) {
                        final String scheduledAt = ScheduleLayoutEntity.DAY_TIME_FORMAT.format(entry.getDate());
                        mScheduleSelectedListener.onScheduleSelected(scheduledAt);
                    }
                });
                mRecycler.setAdapter(adapter);
            }
        });

        // The earliest day is listed before any pick. With no days there is nothing to list.
        if (mCalendarLayout.isEmpty()) {
            return;
        }
        // Index 0 is the earliest day because the list was sorted above.
        final Date first = mCalendarLayout.get(0);
        final String key = ScheduleLayoutEntity.DAY_FORMAT.format(first);
        final List<ScheduleLayoutEntity.LayoutTimeEntry> entries = mScheduleLayout.get(key);
        ScheduleRecyclerAdapter adapter = new ScheduleRecyclerAdapter(entries, mPrice);
        // Uses the same click handling as a picked day, so the first list reports selections the
        // same way.
        adapter.setScheduleRecyclerItemClick((pos, entry, price) -> {
            if (mScheduleSelectedListener != null) {
                final String scheduledAt = ScheduleLayoutEntity.DAY_TIME_FORMAT.format(entry.getDate());
                mScheduleSelectedListener.onScheduleSelected(scheduledAt);
            }
        });
        mRecycler.setAdapter(adapter);
    }

    /**
     * Schedule layout click listener
     * @param listener {@link me.evnts.android.fragment.ScheduleListFragment.OnScheduleSelectedListener}
     */
    public void setScheduleSelectedListener(final OnScheduleSelectedListener listener) {
        // May be null, and then taps are ignored.
        mScheduleSelectedListener = listener;
    }

    /**
     * Schedule layout click listener
     */
    public interface OnScheduleSelectedListener {
        /**
         * Schedule layout click event
         * @param scheduledAt selected day and time, formatted with {@code ScheduleLayoutEntity.DAY_TIME_FORMAT}
         */
        public void onScheduleSelected(final String scheduledAt);
    }
}
