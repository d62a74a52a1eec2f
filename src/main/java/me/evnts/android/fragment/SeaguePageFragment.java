/*
 * Shows one page of static content, an image, a title and a text given as resource ids, above a
 * row of indicator dots. newInstance puts the ids in the arguments, onCreate reads them back, and
 * onViewCreated binds them to the injected views. The dots come from a CircleIndicator bound to a
 * ViewPager whose adapter holds only blank views, so the pager only supplies the indicator with a
 * page count and a selected position.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.inject.InjectView;

import me.evnts.android.R;
import me.relex.circleindicator.CircleIndicator;

/**
 * Page with an image, a title, a text and a page indicator
 */
public class SeaguePageFragment extends BaseFragment
{
    public static final String IMAGE_EXTRA = "image_extra_key";
    public static final String TITLE_EXTRA = "title_extra_key";
    public static final String TEXT_EXTRA = "text_extra_key";

    @InjectView(R.id.image)
    private ImageView mImage;
    @InjectView(R.id.title)
    private TextView mTitle;
    @InjectView(R.id.text)
    private TextView mText;

    @InjectView(R.id.pager)
    private ViewPager mDummyPager;

    @InjectView(R.id.pager_indicator)
    private CircleIndicator mIndicator;

    /**
     * Resource ids read from the arguments; each stays 0 when the fragment has no arguments.
     */
    private int mImageRes, mTitleRes, mTextRes;
    /**
     * Indicator settings read in onViewCreated, so the setters below affect only views created
     * afterwards. They are not kept in the arguments, so a recreated fragment starts again from 4
     * pages with index 1 selected, which is the second dot because ViewPager counts from 0.
     */
    private int mPagesCount = 4, mSelectedPage = 1;

    public static SeaguePageFragment newInstance(int image, int title, int text)
    {
        final SeaguePageFragment fragment = new SeaguePageFragment();
        final Bundle args = new Bundle();
        args.putInt(IMAGE_EXTRA, image);
        args.putInt(TITLE_EXTRA, title);
        args.putInt(TEXT_EXTRA, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null)
        {
            // Bundle.getInt returns 0 for a key that is absent.
            mImageRes = args.getInt(IMAGE_EXTRA);
            mTitleRes = args.getInt(TITLE_EXTRA);
            mTextRes = args.getInt(TEXT_EXTRA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        return inflater.inflate(R.layout.seague_page_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        final Context ctx = getBaseActivity().getApplicationContext();

        mImage.setImageResource(mImageRes);
        mTitle.setText(mTitleRes);
        mText.setText(mTextRes);

        final DummyPagerAdapter adapter = new DummyPagerAdapter(ctx, mPagesCount);
        mDummyPager.setAdapter(adapter);
        // The page is selected through the view's message queue at least 10 ms later. It therefore
        // runs after onViewCreated returns and after setViewPager below has bound the indicator;
        // with the defaults the pager moves from item 0 to item 1.
        mDummyPager.postDelayed(() -> mDummyPager.setCurrentItem(mSelectedPage), 10);

        mIndicator.setViewPager(mDummyPager);
    }

    public void setIndicatorPagesCount(int pagesCount)
    {
        mPagesCount = pagesCount;
    }

    public void setIndicatorSelectedPage(int selectedPage)
    {
        mSelectedPage = selectedPage;
    }

    /**
     * Pager adapter for indication
     */
    private static class DummyPagerAdapter extends PagerAdapter
    {
        private Context mContext;
        private int mCount;

        public DummyPagerAdapter(Context context, int count)
        {
            mContext = context;
            mCount = count;
        }

        @Override
        public Object instantiateItem(ViewGroup parent, int pos)
        {
            // Each page is a blank View added straight to the pager and returned as its own key,
            // which is why isViewFromObject compares by identity and destroyItem can cast the key
            // back to a View.
            final View v = new View(mContext);
            parent.addView(v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View v, Object o)
        {
            return v == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }

        @Override
        public int getCount()
        {
            return mCount;
        }
    }
}
