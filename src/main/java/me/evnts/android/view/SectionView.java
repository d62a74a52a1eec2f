/*
 * A reusable row holding a symbol, a main text, an optional notice line, a divider and a count
 * badge, all inflated from one layout into this RelativeLayout. Values can come from XML
 * attributes when the row is inflated, or from setters when it is built in code, as LinksView
 * does. Setting a notice text also makes the notice visible. A click anywhere on the inner
 * container is reported to the caller with this row as the source.
 */
package me.evnts.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.evnts.android.R;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Views;

public class SectionView extends RelativeLayout {








    /**
     * Inner clickable area that receives the click listener in place of this view.
     */
    private View mContainer;

    private TextView mText, mSymbol, mNotice, mBadge;

    private View mDivider;








    public SectionView(Context context) {
        this(context, null);

    }



    public SectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }



    public SectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.section_view, this, true);

        mContainer = findViewById(R.id.section_view_container);
        mSymbol = (TextView) findViewById(R.id.section_view_symbol);
        mText = (TextView) findViewById(R.id.section_view_text);
        mNotice = (TextView) findViewById(R.id.section_view_notice);
        mDivider = findViewById(R.id.section_view_divider);
        mBadge = (TextView) findViewById(R.id.badge);

        // Views created in code pass null attrs, so every attribute-driven setup below is skipped
        // and setters must fill the row.
        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Section, defStyleAttr, 0);

            if (a != null)
            {
                String symbol = a.getString(R.styleable.Section_sectionSymbol);
                // A missing color attribute comes back as 0.
                int symbolTextColor = a.getColor(R.styleable.Section_sectionSymbolTextColor, 0);
                Drawable symbolBackground = a.getDrawable(R.styleable.Section_sectionSymbolBackground);
                String text = a.getString(R.styleable.Section_sectionText);
                int textColor = a.getColor(R.styleable.Section_sectionTextColor, 0);
                String noticeText = a.getString(R.styleable.Section_sectionNoticeText);
                int noticeTextColor = a.getColor(R.styleable.Section_sectionNoticeTextColor, 0);
                boolean hideDivider = a.getBoolean(R.styleable.Section_sectionHideDivider, false);

                a.recycle();

                mSymbol.setText(Strs.nullToEmpty(symbol));
                mSymbol.setTextColor(symbolTextColor);

                if (symbolBackground != null)
                    Views.setBackground(symbolBackground, mSymbol);

                mText.setText(Strs.nullToEmpty(text));
                mText.setTextColor(textColor);

                // Here 0 counts as unset, so the notice falls back to the secondary text color.
                if (noticeTextColor == 0)
                    mNotice.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text));

                else mNotice.setTextColor(noticeTextColor);

                // The notice is made visible only when the attribute holds text.
                if (!Strs.isNullOrEmpty(noticeText))
                {
                    Views.setVisible(mNotice);
                    mNotice.setText(noticeText);
                }

                setHideDivider(hideDivider);
            }
        }

    }






    /**
     * Even a null listener installs the wrapper; it then ignores clicks.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {

        // clicks land on the inner container but are reported with this view as the source
        mContainer.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

                if (listener != null)
                    listener.onClick(SectionView.this);

            }
        });

    }



    public void setSymbol(String text) {

        mSymbol.setText(text);

    }



    /**
     * Resolves the string resource and passes it through the String overload.
     */
    public void setSymbol(int resId) {

        setSymbol(getContext().getString(resId));

    }



    public void setSymbolBackgroundResource(int resId) {

        mSymbol.setBackgroundResource(resId);

    }



    public String getSymbol() {

        return Views.getText(mSymbol);

    }



    public void setText(String text) {

        mText.setText(text);

    }

    public void setText(Spanned text) {

        mText.setText(text);

    }


    public void setText(int resId) {

        setText(getContext().getString(resId));

    }



    /**
     * Each call makes the notice visible, including for an empty string.
     */
    public void setTextNotice(String text) {

        Views.setVisible(mNotice);
        mNotice.setText(text);

    }



    public void setTextNotice(int resId) {

        setTextNotice(getContext().getString(resId));

    }



    public void setTextNoticeColor(int color) {

        mNotice.setTextColor(color);

    }



    public void setTextColor(int color) {

        mText.setTextColor(color);

    }



    public String getText() {

        return Views.getText(mText);

    }



    /**
     * Hiding uses gone, so the divider also gives up its layout space.
     */
    public void setHideDivider(boolean hide) {

        if (hide)
            Views.setGone(mDivider);

        else Views.setVisible(mDivider);

    }



    /**
     * Counts are capped for display: 0 or below hides the badge, 5 shows "5", and 150 shows "99".
     */
    public void setBadgeCount(int count) {

        if (count <= 0)
            setBadgeVisible(false);

        else if (99 <= count)
        {
            mBadge.setText("99");
            setBadgeVisible(true);
        }
        else
        {
            mBadge.setText(Integer.toString(count));
            setBadgeVisible(true);
        }

    }



    /**
     * Hidden badges use gone, so they take no layout space.
     */
    public void setBadgeVisible(boolean visible) {

        if (visible)
            Views.setVisible(mBadge);

        else Views.setGone(mBadge);

    }


}
