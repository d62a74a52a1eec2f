/*
 * Shows a four-page swipeable intro with a circle indicator, plus login and register buttons whose
 * clicks go to a listener set by the host. The pages are built in onViewCreated, after the base
 * class has injected the views, and they are kept in mPages. onPageSelected uses mPages to copy
 * the selected page's icon text and background onto the single shared icon view. Until
 * setAuthMainFragmentListener is called, button clicks do nothing.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.inject.InjectView;

import me.evnts.android.R;
import me.evnts.android.adapter.pager.StaticPagesAdapter;
import me.relex.circleindicator.CircleIndicator;

public class AuthMainFragment extends BaseFragment
        implements View.OnClickListener, ViewPager.OnPageChangeListener {

  public interface OnAuthMainFragmentListener {

    void onAuthMainFragmentLogin();

    void onAuthMainFragmentRegister();
  }

  /**
   * Null until setAuthMainFragmentListener is called; onClick checks it before forwarding.
   */
  private OnAuthMainFragmentListener mAuthMainFragmentListener;
  /**
   * The same array is handed to the adapter, and onPageSelected indexes it by the position the
   * pager reports, so it needs an entry for every page position.
   */
  private StaticPagesAdapter.StaticPage[] mPages;

  @InjectView(R.id.pager_parent) private RelativeLayout mPagerParent;
  @InjectView(R.id.pager_indicator) private CircleIndicator mIndicator;
  @InjectView(R.id.pager) private ViewPager mPager;
  @InjectView(R.id.register) private Button mRegister;
  @InjectView(R.id.icon) private TextView mIcon;
  @InjectView(R.id.login) private Button mLogin;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    return inflater.inflate(R.layout.auth_main_fragment, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    // Must run first: BaseFragment.onViewCreated fills the @InjectView fields, and mPager,
    // mIndicator and the buttons are null before that.
    super.onViewCreated(view, savedInstanceState);
    final Context ctx = getBaseActivity().getApplicationContext();

    final StaticPagesAdapter.StaticPage page1 =
        new StaticPagesAdapter.StaticPage(
            R.string.auth_story_notice_s1, R.string.icon_credit_card, R.drawable.circle_blue);

    final StaticPagesAdapter.StaticPage page2 =
        new StaticPagesAdapter.StaticPage(
            R.string.auth_story_notice_s2, R.string.icon_ticket, R.drawable.circle_alert);

    final StaticPagesAdapter.StaticPage page3 =
        new StaticPagesAdapter.StaticPage(
            R.string.auth_story_notice_s3, R.string.icon_taxi, R.drawable.circle_warning);

    final StaticPagesAdapter.StaticPage page4 =
        new StaticPagesAdapter.StaticPage(
            R.string.auth_story_notice_s4, R.string.icon_star, R.drawable.circle_normal);

    // Kept in a field so onPageSelected can look pages up later; order here is position 0 to 3.
    mPages = new StaticPagesAdapter.StaticPage[] { page1, page2, page3, page4 };
    final StaticPagesAdapter adapter = new StaticPagesAdapter(ctx, mPages);
    mPager.setAdapter(adapter);
    mPager.addOnPageChangeListener(this);
    // Done after setAdapter so the indicator is bound to a pager that already has its pages.
    mIndicator.setViewPager(mPager);
    mLogin.setOnClickListener(this);
    mRegister.setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    final int id = v.getId();

    // Clicks with no listener set are dropped, and ids other than login or register are ignored.
    if (mAuthMainFragmentListener != null) {
      if (id ==R.id.login) {
        mAuthMainFragmentListener.onAuthMainFragmentLogin();
      } else if (id == R.id.register) {
        mAuthMainFragmentListener.onAuthMainFragmentRegister();
      }
    }
  }

  @Override public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {

  }

  /**
   * For example, selecting pos 2 reads page3, so the icon shows the icon_taxi string on the
   * circle_warning background.
   */
  @Override public void onPageSelected(int pos) {
    StaticPagesAdapter.StaticPage page = mPages[pos];
    // getIconRes is a string resource id, so setText(int) resolves it to the icon text.
    mIcon.setText(page.getIconRes());
    mIcon.setBackgroundResource(page.getBkgRes());
  }

  @Override public void onPageScrollStateChanged(int state) {

  }

  public void setAuthMainFragmentListener(OnAuthMainFragmentListener l) {
    mAuthMainFragmentListener = l;
  }

}
