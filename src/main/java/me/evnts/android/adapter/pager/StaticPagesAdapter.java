/*
 * Shows a fixed list of text pages in a ViewPager without fragments. The pager asks for a page,
 * which is inflated from static_page_item, filled with its StaticPage's text resource and added,
 * then removed again when dropped. The page view itself is the key object, which is why
 * isViewFromObject compares by identity.
 */
package me.evnts.android.adapter.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.evnts.android.R;

public class StaticPagesAdapter extends PagerAdapter {
    
    private StaticPage[] mPages;
    private LayoutInflater mInflater;
    
    public StaticPagesAdapter(Context ctx, StaticPage[] pages) {
        mPages = pages;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup pager, int pos) {
        // Inflated with attachToRoot false and then added by hand, because instantiateItem must
        // add the view to the pager itself.
        final View page = mInflater.inflate(R.layout.static_page_item, pager, false);
        final TextView text = (TextView) page.findViewById(R.id.text);
        final StaticPage staticPage = mPages[pos];
        text.setText(staticPage.getTextRes());
        pager.addView(page);
        return page;
    }

    @Override
    public int getCount() {
        return mPages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }
    
    @Override
    public void destroyItem(ViewGroup pager, int pos, Object obj) {
        // The cast requires the root of static_page_item to be a RelativeLayout.
        pager.removeView((RelativeLayout) obj);
    }
    
    /**
     * Holds three resource ids for one page, passed in text, icon, background order.
     */
    public static class StaticPage {
        
        private int mTextRes;
        private int mIconRes;
        private int mBkgRes;
        
        public StaticPage(int text, int icon, int bkg) {
            mTextRes = text;
            mIconRes = icon;
            mBkgRes = bkg;
        }
        
        public int getTextRes() {
            return mTextRes;
        }
        
        public int getIconRes() {
            return mIconRes;
        }
        
        public int getBkgRes() {
            return mBkgRes;
        }
        
    }

}
