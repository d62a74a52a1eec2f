/*
 * Shows a swipeable row of ad images in a ViewPager, one inflated wall_ads_item view per AdsItem,
 * and reports taps on an image to an OnWallAdsListener. Pages are plain views added to and removed
 * from the pager, matched to their key object by identity. The listener field is read when a tap
 * happens, not when the page is built. So setWallAdsListener also reaches pages that already
 * exist, and while it is null taps are dropped.
 */
package me.evnts.android.adapter.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import me.evnts.android.R;

public class WallAdsAdapter extends PagerAdapter {
    
    private AdsItem[] mAds;
    private OnWallAdsListener mWallAdsListener;
    private LayoutInflater mInflater;
    
    public WallAdsAdapter(Context ctx, AdsItem[] ads) {
        mAds = ads;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public Object instantiateItem(ViewGroup pager, int pos) {
        final View page = mInflater.inflate(R.layout.wall_ads_item, pager, false);
        final ImageView iv = (ImageView) page.findViewById(R.id.image);
        final AdsItem ad = mAds[pos];
        // The image value is a drawable resource id, not a loaded bitmap.
        iv.setImageResource(ad.getImage());
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWallAdsListener != null) {
                    mWallAdsListener.onWallAdsClick(ad);
                }
                
            }
        });
        pager.addView(page);
        return page;
    }

    @Override
    public int getCount() {
        return mAds.length;
    }

    @Override
    public boolean isViewFromObject(View page, Object obj) {
        return page == obj;
    }
    
    @Override
    public void destroyItem(ViewGroup pager, int pos, Object obj) {
        // The cast requires the root of wall_ads_item to be a RelativeLayout.
        pager.removeView((RelativeLayout) obj);
    }
    
    public void setWallAdsListener(OnWallAdsListener listener) {
        mWallAdsListener = listener;
    }
    
    /**
     * Pairs a sponsor type, one of the TYPE_ constants, with its image resource; the adapter never
     * reads the type itself, it reaches callers through onWallAdsClick.
     */
    public static class AdsItem {
        
        public static final int TYPE_SPONSOR_1 = 1;
        public static final int TYPE_SPONSOR_2 = 2;
        
        private int mType;
        private int mImage;
        
        public AdsItem(int type, int image) {
            mType = type;
            mImage = image;
        }
        
        public int getType() {
            return mType;
        }
        
        public int getImage() {
            return mImage;
        }
        
    }
    
    public static interface OnWallAdsListener {
        
        public void onWallAdsClick(AdsItem ad);
        
    }

}
