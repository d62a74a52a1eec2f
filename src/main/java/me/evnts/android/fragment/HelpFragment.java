/*
 * Shows one bundled help page in a WebView. newInstance stores the asset name and title in the
 * arguments, onCreate reads them back, and onViewCreated sets the action-bar title and loads the
 * asset by appending its name to HELP_ASSET_URL.
 */
package me.evnts.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import io.inject.InjectView;

import me.evnts.android.R;

public class HelpFragment extends BaseFragment {

  public static final String HELP_ASSET_EXTRA = "help_asset_extra_key";
  public static final String HELP_TITLE_EXTRA = "help_title_extra_key";

  public static final String HELP_ASSET_URL = "file:///android_asset/";

  private String mHelpAsset;
  private String mHelpTitle;

  @InjectView(R.id.web_view) private WebView mWebView;

  public HelpFragment() {
    // do nothing
  }

  /**
   * Values travel as fragment arguments, which the framework restores when it recreates the
   * fragment.
   */
  public static HelpFragment newInstance(String asset, String title) {
    HelpFragment fragment = new HelpFragment();
    final Bundle b = new Bundle();
    b.putString(HELP_ASSET_EXTRA, asset);
    b.putString(HELP_TITLE_EXTRA, title);
    fragment.setArguments(b);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle b = getArguments();
    if (b != null) {
      mHelpAsset = b.getString(HELP_ASSET_EXTRA);
      mHelpTitle = b.getString(HELP_TITLE_EXTRA);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    return inflater.inflate(R.layout.help_fragment, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setTitle(mHelpTitle);
    String url = HELP_ASSET_URL + mHelpAsset;
    String encoding = "UTF-8";
    WebSettings settings = mWebView.getSettings();
    // Used when a page does not declare its own encoding.
    settings.setDefaultTextEncodingName(encoding);
    mWebView.loadUrl(url);
  }

}
