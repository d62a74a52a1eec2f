package me.evnts.android.entity.product;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import me.evnts.android.entity.IaEntity;
import me.evnts.android.util.Collects;
import me.evnts.android.util.Dates;
import me.evnts.android.util.Strs;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Schedule layout is an entity that describes time entries available for schedule.
 */
public class ScheduleLayoutEntity implements Serializable {

    public static final String REPEAT_RULE_DAILY = "daily";

    public static final String REPEAT_RULE_WEEKLY = "weekly";

    /**
     * SimpleDateFormat instances are not synchronized. These shared formatters must not be used
     * from more than one thread at once.
     */
    public static final DateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static final DateFormat DAY_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * Full English weekday names in Locale.US, such as "Wednesday". After lowercasing they must
     * appear in repeat_layout exactly as "wednesday".
     */
    public static final DateFormat DAY_TITLE_FORMAT = new SimpleDateFormat("EEEE", Locale.US);

    /**
     * A schedule layout key identification.
     */
    @SerializedName("uuid")
    private String mUuid;

    /**
     * Title is a short and contextual text for the schedule layout.
     */
    @SerializedName("title")
    private String mTitle;

    /**
     * {@code repeat_rule} is a moniker which specifies how {@code repeat_layout} is read.
     * <p/>
     * It may be {@code daily} or {@code weekly}. Any other rule yields an empty layout.
     */
    @SerializedName("repeat_rule")
    private String mRepeatRule;

    /**
     * {@code repeat_layout} may include combinations of specific week day's names.
     */
    @SerializedName("repeat_layout")
    private String mRepeatLayout;

    /**
     * Daily available plots list.
     */
    @SerializedName("day_layout")
    private IaEntity<String> mDayLayout;

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getRepeatRule() {
        return mRepeatRule;
    }

    public void setRepeatRule(String repeatRule) {
        mRepeatRule = repeatRule;
    }

    public String getRepeatLayout() {
        return mRepeatLayout;
    }

    public void setRepeatLayout(String repeatLayout) {
        mRepeatLayout = repeatLayout;
    }

    public IaEntity<String> getDayLayout() {
        return mDayLayout;
    }

    public void setDayLayout(IaEntity<String> dayLayout) {
        mDayLayout = dayLayout;
    }

    /**
     * Returns null for a rule that is neither daily nor weekly. It also returns null for a weekly
     * rule whose layout names no day in the next seven.
     */
    @Nullable
    public Date getFirstDay() {

        Date date = null;
        Date today = Dates.today();

        /*
         * For daily repeat the first day is the today.
         */
        if (Strs.nullToEmpty(mRepeatRule).contains(REPEAT_RULE_DAILY)) {
            date = today;
        }

        /*
         * For weekly repeat the first day is the nearest listed week day.
         */
        else if (Strs.nullToEmpty(mRepeatRule).contains(REPEAT_RULE_WEEKLY)) {
            // Seven steps cover every weekday once. For example, on a Wednesday with layout
            // "monday,friday", i = 2 gives Friday.
            for (int i = 0; i < 7; i++) {
                Date _date = DateUtils.addDays(today, i);
                String day = DAY_TITLE_FORMAT.format(_date).toLowerCase();
                if (Strs.nullToEmpty(mRepeatLayout).contains(day)) {
                    date = _date;
                    break;
                }
            }
        }

        return date;
    }

    /**
     * Map keys are days in yyyy-MM-dd form. The map is a HashMap, so iteration order is not by
     * date.
     */
    public Map<String, List<LayoutTimeEntry>> layout() throws ParseException {

        Map<String, List<LayoutTimeEntry>> layout = new HashMap<>();

        Date firstDayDate = getFirstDay();

        /*
         * Manage daily repeat.
         */
        if (Strs.nullToEmpty(mRepeatRule).contains(REPEAT_RULE_DAILY) && firstDayDate != null) {
            // Daily layouts cover 16 consecutive days starting from the first day.
            for (int i = 0; i < 16; i++) {
                Date day = DateUtils.addDays(firstDayDate, i);
                String date = DAY_FORMAT.format(day);
                List<LayoutTimeEntry> entries = new ArrayList<>();
                // mDayLayout must be non-null here. Each item must parse as HH:mm, otherwise
                // ParseException stops the whole layout.
                for (String time : mDayLayout.getItems()) {
                    entries.add(new LayoutTimeEntry(time, DAY_TIME_FORMAT.parse(date + " " + time), false));
                }
                layout.put(date, entries);
            }
        }

        /*
         * Manage weekly repeat.
         */
        else if (Strs.nullToEmpty(mRepeatRule).contains(REPEAT_RULE_WEEKLY) && firstDayDate != null) {
            // The window is 32 days counted from the first listed weekday. One listed weekday
            // gives 5 dates: offsets 0, 7, 14, 21 and 28.
            int i = 0;
            /*
             * Put in layout only 32 days for the not daily schedule.
             */
            while (i < 32) {
                Date day = DateUtils.addDays(firstDayDate, i);
                String dayTitle = DAY_TITLE_FORMAT.format(day).toLowerCase();
                // Matching is by substring against the lowercased day title, the same test
                // getFirstDay uses.
                if (Strs.nullToEmpty(mRepeatLayout).contains(dayTitle)) {
                    String date = DAY_FORMAT.format(day);
                    List<LayoutTimeEntry> entries = new ArrayList<>();
                    for (String time : mDayLayout.getItems()) {
                        entries.add(new LayoutTimeEntry(time, DAY_TIME_FORMAT.parse(date + " " + time), false));
                    }
                    layout.put(date, entries);
                }
                i++;
            }
        }

        return layout;
    }

    /**
     * Marks items as booked.
     *
     * @param dates list of dates to book.
     * @return layout with the matching entries booked.
     */
    public Map<String, List<LayoutTimeEntry>> layout(List<String> dates) throws ParseException {

        // The layout is rebuilt on each call, so booking marks never carry over between calls.
        Map<String, List<LayoutTimeEntry>> layout = layout();

        for (Map.Entry<String, List<LayoutTimeEntry>> entry : layout.entrySet()) {
            List<LayoutTimeEntry> lteList = entry.getValue();
            for (LayoutTimeEntry lte : lteList) {
                // Dates must be in yyyy-MM-dd HH:mm form, compared ignoring case. Dates outside
                // the layout are ignored, and duplicates only repeat the same mark.
                for (String date : dates) {
                    if (DAY_TIME_FORMAT.format(lte.getDate()).equalsIgnoreCase(date)) {
                        lte.setBooked(true);
                    }
                }
            }
        }

        return layout;
    }

    /**
     * Gets the earliest not booked date from the layout.
     * The given dates are marked as booked first.
     */
    @Nullable
    public Date filterFirstDateAvailable(@Nullable List<String> dates) {

        Date openedDateTime = null;

        try {
            List<Date> availableDatesTimes = new ArrayList<>();
            Map<String, List<LayoutTimeEntry>> scheduleLayout;
            // No dates means no entry is booked, and the plain layout is used.
            if (Collects.isEmpty(dates)) {
                scheduleLayout = layout();
            } else {
                scheduleLayout = layout(dates);
            }

            for (Map.Entry<String, List<LayoutTimeEntry>> entry : scheduleLayout.entrySet()) {
                List<LayoutTimeEntry> layoutTime = entry.getValue();
                for (LayoutTimeEntry lte : layoutTime) {
                    if (!lte.isBooked()) {
                        availableDatesTimes.add(lte.getDate());
                    }
                }
            }

            if (!Collects.isEmpty(availableDatesTimes)) {
                // Sorting is required because the HashMap gives the days in no particular order.
                Collections.sort(availableDatesTimes);
                openedDateTime = availableDatesTimes.get(0);
            }

        } catch (ParseException e) {
            // A layout that can't be parsed has no available date.
        }

        // Null when every entry is booked, the rule yields no layout, or a time fails to parse.
        return openedDateTime;
    }

    /**
     * Schedule date layout time entry.
     */
    public static class LayoutTimeEntry implements Serializable {

        /**
         * Time text key in a format {@code HH:mm}.
         */
        private String mTime;

        /**
         * Date complete.
         */
        private Date mDate;

        /**
         * Is current time entry booked.
         */
        private boolean mBooked;

        /**
         * Values are stored as passed, with no check that time matches the HH:mm part of date.
         */
        public LayoutTimeEntry(String time, Date date, boolean booked) {
            mTime = time;
            mDate = date;
            mBooked = booked;
        }

        public String getTime() {
            return mTime;
        }

        public Date getDate() {
            return mDate;
        }

        public boolean isBooked() {
            return mBooked;
        }

        public void setTime(String time) {
            mTime = time;
        }

        public void setDate(Date date) {
            mDate = date;
        }

        public void setBooked(boolean booked) {
            mBooked = booked;
        }
    }
}
