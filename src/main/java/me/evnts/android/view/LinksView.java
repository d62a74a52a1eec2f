/*
 * A list of clickable link rows, with placeholder rows for loading, empty and error states. It
 * inflates its own layout and reads a child padding attribute. It starts in the loading state.
 * setLinks replaces the rows with one SectionView per link and keeps the array, and each row's tag
 * holds its index. A row click is turned back into that LinkEntity through the tag and passed to
 * the registered OnLinkClickListener. The three placeholder methods each replace all rows with a
 * single SectionView and clear the stored array, so clicks stop being forwarded until links are
 * set again.
 */
package me.evnts.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import me.evnts.android.R;
import me.evnts.android.entity.LinkEntity;

import org.apache.commons.lang3.ArrayUtils;

public class LinksView extends RelativeLayout {





    /**
     * Receives the link behind a tapped row.
     */
    public interface OnLinkClickListener {



        void onContactClick(LinkEntity contact);






    }







    /**
     * Parent of every row this view shows; each state method empties it before adding rows.
     */
    private LinearLayout mContainer;



    /**
     * Horizontal padding and full bottom padding for each row; the top always gets half of it. It
     * stays 0 when the childPadding attribute is absent.
     */
    private int mChildPadding;



    /**
     * Links shown as rows, indexed the same as the rows' tags; null while a placeholder is shown.
     */
    private LinkEntity[] mLinks;

    private OnLinkClickListener mContactClickListener;



    /**
     * Shared by every link row. The row's tag is its position in mLinks. The empty check drops
     * clicks once a placeholder state has cleared the array.
     */
    private OnClickListener mInnerListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mContactClickListener != null && !ArrayUtils.isEmpty(mLinks))
                mContactClickListener.onContactClick(mLinks[(int) v.getTag()]);

        }

    };








    public LinksView(Context context) {
        this(context, null);

    }



    public LinksView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }



    public LinksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.links_view, this, true);

        // Must be found before setLoading runs below, because every state method adds rows to it.
        mContainer = (LinearLayout) findViewById(R.id.container);

        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Contacts, defStyleAttr, 0);

            if (a != null)
            {
                mChildPadding = a.getLayoutDimension(R.styleable.Contacts_childPadding, 0);

                a.recycle();
            }
        }

        // The view shows the loading placeholder until setLinks, setEmpty or setError is called.
        setLoading();

    }






    /**
     * Rebuilds the rows from scratch. A null or empty array shows the empty placeholder instead.
     */
    public void setLinks(LinkEntity[] contacts) {

        mLinks = contacts;

        if (ArrayUtils.isEmpty(contacts))
            setEmpty();

        else
        {
            Context c = getContext();
            Resources res = c.getResources();

            // Clears the previous state's rows so repeated calls don't stack them.
            mContainer.removeAllViews();

            int l = contacts.length;

            for (int i = 0; i < l; i++)
            {
                LinkEntity contact = contacts[i];
                int type = contact.getKind();

                // the last item gets the full bottom padding, the others half of it
                int divisor = i == l - 1 ? 1 : 2;

                SectionView section = new SectionView(c);

                // With mChildPadding 16 and three links, the first two rows get top 8 and bottom
                // 8, and the last gets top 8 and bottom 16; integer division turns 15 into 7.
                section.setPadding(mChildPadding, mChildPadding / 2, mChildPadding, mChildPadding / divisor);
                section.setOnClickListener(mInnerListener);
                section.setSymbol(contact.toSymbol());
                section.setSymbolBackgroundResource(R.drawable.circle_normal);
                section.setText(contact.toDisplayString());
                section.setTextColor(res.getColor(R.color.primary_text));
                section.setTextNoticeColor(res.getColor(R.color.secondary_text));
                // Read back by mInnerListener to find the clicked link.
                section.setTag(i);

                // Email and phone kinds get their own hint; any other kind gets the generic open
                // hint.
                if (LinkEntity.KIND_EMAIL == type) section.setTextNotice(R.string.sn_contact_mail);
                else if (LinkEntity.KIND_PHONE == type) section.setTextNotice(R.string.sn_contact_call);
                else section.setTextNotice(R.string.sn_contact_open);

                mContainer.addView(section);

            }

        }

    }



    /**
     * Shows one inactive placeholder row. The row has no click listener, and mLinks is cleared as
     * well.
     */
    public void setLoading() {

        mLinks = null;

        Context context = getContext();
        Resources res = getResources();

        SectionView section = new SectionView(context);
        section.setPadding(mChildPadding, mChildPadding / 2, mChildPadding, mChildPadding);
        section.setSymbol("\uf1fa");
        section.setSymbolBackgroundResource(R.drawable.circle_inactive);
        section.setText(R.string.links);
        section.setTextColor(ContextCompat.getColor(context, R.color.decent_dark));
        section.setTextNotice(R.string.sn_contacts);
        section.setTextNoticeColor(ContextCompat.getColor(context, R.color.secondary_text));

        mContainer.removeAllViews();
        mContainer.addView(section);

    }



    /**
     * Same single-row layout as setLoading, with the no-contacts text in black on the normal
     * circle.
     */
    public void setEmpty() {

        mLinks = null;

        Context context = getContext();
        Resources res = getResources();

        SectionView section = new SectionView(context);
        section.setPadding(mChildPadding, mChildPadding / 2, mChildPadding, mChildPadding);
        section.setSymbol("\uf1fa");
        section.setSymbolBackgroundResource(R.drawable.circle_normal);
        section.setText(R.string.no_contacts);
        section.setTextColor(context.getResources().getColor(R.color.black));
        section.setTextNotice(R.string.sn_contacts);
        section.setTextNoticeColor(res.getColor(R.color.secondary_text));

        mContainer.removeAllViews();
        mContainer.addView(section);

    }



    /**
     * Same single-row layout, with error text in red on the alert circle.
     */
    public void setError() {

        mLinks = null;

        Context context = getContext();
        Resources res = getResources();

        SectionView section = new SectionView(context);
        section.setPadding(mChildPadding, mChildPadding / 2, mChildPadding, mChildPadding);
        section.setSymbol("\uf1fa");
        section.setSymbolBackgroundResource(R.drawable.circle_alert);
        section.setText(R.string.contacts_error);
        section.setTextColor(context.getResources().getColor(R.color.red));
        section.setTextNotice(R.string.sn_contacts);
        section.setTextNoticeColor(res.getColor(R.color.secondary_text));

        mContainer.removeAllViews();
        mContainer.addView(section);

    }



    public void setContactClickListener(OnLinkClickListener listener) {

        mContactClickListener = listener;

    }



    /**
     * Returns a snapshot of the current rows in display order; the array does not follow later
     * state changes.
     */
    public View[] getContainerChildren() {

        int count = mContainer.getChildCount();

        View[] children = new View[count];

        for (int i = 0; i < count; i++)
        {
            children[i] = mContainer.getChildAt(i);
        }

        return children;

    }


}
