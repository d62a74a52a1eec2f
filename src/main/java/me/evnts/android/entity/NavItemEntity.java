/*
 * Models one row of a navigation list and builds its Android view. The row has a TYPE_* constant,
 * a title, and an optional symbol and subtitle, each set once in the constructor. toView picks a
 * layout by type and fills in the text views that layout has. Auth rows show all three texts, and
 * inner and outer rows show the symbol and title. Any other type value, TYPE_SEPARATOR included,
 * gets the separator layout with no text.
 */
package me.evnts.android.entity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.annotation.Nullable;

import me.evnts.android.R;
import me.evnts.android.util.Strs;

public class NavItemEntity {

    public static final int TYPE_AUTH = 1;
    public static final int TYPE_INNER = 2;
    public static final int TYPE_OUTER = 3;
    public static final int TYPE_SEPARATOR = 4;

    /**
     * Symbol and subtitle may be null. toView turns null into empty text, so the views never
     * receive null from these two fields.
     */
    public NavItemEntity(int type, String title, @Nullable String symbol, @Nullable String subtitle) {
        mType = type;
        mTitle = title;
        mSymbol = symbol;
        mSubtitle = subtitle;
    }

    /**
     * Leaves symbol and subtitle null, which suits separator rows and rows without an icon.
     */
    public NavItemEntity(int type, String title) {
        this(type, title, null, null);
    }

    public int getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSymbol() {
        return mSymbol;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * Inflates a new view on every call and does not reuse an old one. Passing parent with
     * attachToRoot false gives the root layout params from parent without adding it, so the caller
     * must attach the result itself.
     */
    public View toView(LayoutInflater inflater, ViewGroup parent) {
        final View result;
        if (mType == TYPE_AUTH) {
            result = inflater.inflate(R.layout.nav_auth_list_item, parent, false);
            final TextView symbolView = (TextView) result.findViewById(R.id.symbol);
            final TextView titleView = (TextView) result.findViewById(R.id.title);
            final TextView subtitleView = (TextView) result.findViewById(R.id.subtitle);
            symbolView.setText(Strs.nullToEmpty(mSymbol));
            titleView.setText(mTitle);
            subtitleView.setText(Strs.nullToEmpty(mSubtitle));
        } else if (mType == TYPE_INNER) {
            result = inflater.inflate(R.layout.nav_inner_list_item, parent, false);
            final TextView symbolView = (TextView) result.findViewById(R.id.symbol);
            final TextView titleView = (TextView) result.findViewById(R.id.title);
            symbolView.setText(Strs.nullToEmpty(mSymbol));
            titleView.setText(mTitle);
        } else if (mType == TYPE_OUTER) {
            result = inflater.inflate(R.layout.nav_outer_list_item, parent, false);
            final TextView symbolView = (TextView) result.findViewById(R.id.symbol);
            final TextView titleView = (TextView) result.findViewById(R.id.title);
            symbolView.setText(Strs.nullToEmpty(mSymbol));
            titleView.setText(mTitle);
        } else {
            result = inflater.inflate(R.layout.nav_separator_list_item, parent, false);
        }
        return result;
    }

    private int mType;
    private String mTitle;
    private String mSymbol;
    private String mSubtitle;
}
