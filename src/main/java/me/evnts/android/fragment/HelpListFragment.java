/*
 * Lists help topics from three parallel string arrays and reports the chosen topic to a host
 * listener. Index i in the titles, subtitles and assets arrays describes one topic. Through
 * newInstance, a starting topic can be requested either by its title text or by a title string
 * resource. After filling the list, onViewCreated looks that title up and, if found, reports it at
 * once as though it had been clicked, so the listener must be set before the view is created.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import io.inject.InjectResource;
import io.inject.InjectView;

import java.util.Arrays;

import me.evnts.android.R;
import me.evnts.android.adapter.list.HelpListAdapter;
import me.evnts.android.util.Strs;

public class HelpListFragment extends BaseFragment
                              implements AdapterView.OnItemClickListener{

  /**
   * Title text key; when non-empty it takes precedence over the resource key below.
   */
  public static final String INIT_ITEM_EXTRA = "init_item_extra_key";
  public static final String INIT_ITEM_RES_EXTRA = "init_item_res_extra_key";

  public interface OnHelpItemClickListener {
    void onHelpItemClick(String title, String subtitle, String asset);
  }

  private OnHelpItemClickListener mHelpItemClickListener;
  private String mInitTitle;
  /**
   * Zero means no resource was requested, which is also what Bundle.getInt returns for a missing
   * key.
   */
  private int mInitTitleRes;

  @InjectView(R.id.list) private ListView mList;
  /**
   * These three arrays are read at the same index, so they must have equal length and matching
   * order.
   */
  @InjectResource(R.array.help_titles) private String[] mTitles;
  @InjectResource(R.array.help_subtitles) private String[] mSubtitles;
  @InjectResource(R.array.help_assets) private String[] mAssets;

  public HelpListFragment() {
    // do nothing
  }

  public static HelpListFragment newInstance(String callItem) {
    HelpListFragment fragment = new HelpListFragment();
    final Bundle b = new Bundle();
    b.putString(INIT_ITEM_EXTRA, callItem);
    fragment.setArguments(b);
    return fragment;
  }

  public static HelpListFragment newInstance(int callItem) {
    HelpListFragment fragment = new HelpListFragment();
    final Bundle b = new Bundle();
    b.putInt(INIT_ITEM_RES_EXTRA, callItem);
    fragment.setArguments(b);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle b = getArguments();
    if (b != null) {
      mInitTitle = b.getString(INIT_ITEM_EXTRA);
      mInitTitleRes = b.getInt(INIT_ITEM_RES_EXTRA);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    return inflater.inflate(R.layout.help_list_fragment, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setTitle(R.string.help);

    Context ctx = getBaseActivity().getApplicationContext();
    HelpListAdapter adapter = new HelpListAdapter(ctx, mTitles, mSubtitles);
    mList.setAdapter(adapter);
    mList.setOnItemClickListener(this);

    // open the initially requested item, if any
    int pos = -1;
    if (!Strs.isNullOrEmpty(mInitTitle)) {
      // indexOf needs an exact equals match and gives -1 when absent; for a title equal to
      // mTitles[2], pos is 2 and the report uses mTitles[2], mSubtitles[2] and mAssets[2].
      pos = Arrays.asList(mTitles).indexOf(mInitTitle);
    } else if (mInitTitleRes != 0) {
      // Resolves the resource to its text and then does the same title lookup.
      pos = Arrays.asList(mTitles).indexOf(getString(mInitTitleRes));
    }

    // A listener set after this point misses the initial topic.
    if ((-1 != pos) && (mHelpItemClickListener != null)) {
      mHelpItemClickListener.onHelpItemClick(mTitles[pos], mSubtitles[pos], mAssets[pos]);
    }
  }

  /**
   * pos indexes the three arrays directly, matching the order the adapter got from mTitles.
   */
  @Override public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    if (mHelpItemClickListener != null) {
      mHelpItemClickListener.onHelpItemClick(mTitles[pos], mSubtitles[pos], mAssets[pos]);
    }
  }

  public void setHelpItemClickListener(OnHelpItemClickListener l) {
    mHelpItemClickListener = l;
  }

}
