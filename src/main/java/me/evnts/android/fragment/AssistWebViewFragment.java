/*
 * Hosts a payment page in a WebView and tells an optional listener when the flow should close or
 * has reached its result page. newInstance passes the URL through the arguments, and onViewCreated
 * enables JavaScript, installs EmbeddedClient and loads the URL. EmbeddedClient holds the fragment
 * weakly and switches it between progress and normal states as pages start and finish. A URL
 * containing result.cfm hides the close menu item and shows an indefinite snackbar whose action
 * closes the flow. A load error either closes the flow for the payments host or shows an error
 * snackbar.
 */
package me.evnts.android.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.inject.InjectView;

import java.lang.ref.WeakReference;

import me.evnts.android.R;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.util.States;

public class AssistWebViewFragment extends BaseFragment {

    public static final String URL_EXTRA = "url_extra_key";

    @InjectView(R.id.web_view)
    @Content
    private WebView mWebView;

    @InjectView(R.id.progress)
    @Progress
    private View mProgress;

    private String mUrl;

    /**
     * Set once the result page is reached and read by onCreateOptionsMenu after
     * invalidateOptionsMenu rebuilds the menu.
     */
    private boolean mHideDoneButton;

    /**
     * May stay null; every use checks it first, so close and result events are then ignored.
     */
    private OnAssistWebViewFragmentListener mListener;

    /**
     * Indefinite snackbar created on the result page, kept so onStop can dismiss it.
     */
    private Snackbar mCompleteSnack;

    public static AssistWebViewFragment newInstance(String url) {
        AssistWebViewFragment fragment = new AssistWebViewFragment();
        Bundle args = new Bundle();
        args.putString(URL_EXTRA, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // If the arguments lack the key, mUrl becomes an empty string; with no arguments at
            // all it stays null.
            mUrl = args.getString(URL_EXTRA, "");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.assist_web_view_fragment, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adjustActionBar();
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDisplayZoomControls(false);
        // The client gets only a weak reference to this fragment, so the WebView does not keep the
        // fragment alive.
        mWebView.setWebViewClient(new EmbeddedClient(this));
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onStop() {
        // An indefinite snackbar never times out, so it is dismissed here to keep it from
        // outliving the stopped fragment.
        if (mCompleteSnack != null) {
            if (mCompleteSnack.isShown()) {
                mCompleteSnack.dismiss();
            }
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.webview_menu, menu);
        // After the result page, the rebuilt menu leaves out the close item, and the snackbar's
        // action becomes the way to finish.
        if (mHideDoneButton) {
            MenuItem closeMenuItem =  menu.findItem(R.id.action_close);
            closeMenuItem.setVisible(false);
        }
        adjustActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        // The close item is consumed with true even when no listener is set.
        if (R.id.action_close == id) {
            if (mListener != null) {
                mListener.onAssistWebViewFragmentClose();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void setWebViewFragmentListener(OnAssistWebViewFragmentListener listener) {
        mListener = listener;
    }

    protected void adjustActionBar() {
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.pay);
        }
    }

    private static class EmbeddedClient extends WebViewClient {

        /**
         * Each callback re-reads this reference and does nothing once the fragment has been
         * cleared.
         */
        private WeakReference<AssistWebViewFragment> mFragmentRef;

        public EmbeddedClient(AssistWebViewFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            AssistWebViewFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                // show progress while the page loads
                fragment.setState(States.PROGRESS);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            AssistWebViewFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                // show content once the page is loaded
                fragment.setState(States.NORMAL);
            }
        }

        @Override
        public void onReceivedError(WebView view, int code, String err, String url) {
            AssistWebViewFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                // An error on a URL under the payments host ends the flow only when a listener
                // exists. Otherwise the error snackbar is shown, and the NORMAL state replaces the
                // progress view.
                if (url.contains("https://payments.example/") && fragment.mListener != null) {
                    fragment.mListener.onAssistWebViewFragmentClose();
                } else {
                    Snackbar.make(fragment.mWebView, R.string.error, Snackbar.LENGTH_LONG).show();
                    fragment.setState(States.NORMAL);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matches anywhere in the URL; for example, a path ending in /result.cfm?id=1 counts.
            if (url.contains("result.cfm")) {
                final AssistWebViewFragment fragment = mFragmentRef.get();
                if (fragment != null) {
                    if (fragment.mListener != null) {
                        fragment.mListener.onAssistWebViewFragmentRenderResult();
                    }
                    fragment.mHideDoneButton = true;
                    // Rebuilds the options menu so that onCreateOptionsMenu sees mHideDoneButton
                    // and hides the close item.
                    fragment.getBaseActivity().invalidateOptionsMenu();
                    fragment.mCompleteSnack = Snackbar.make(fragment.mWebView,
                            R.string.payment_result_notice, Snackbar.LENGTH_INDEFINITE);
                    fragment.mCompleteSnack.setAction(R.string.complete,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (fragment.mListener != null) {
                                        fragment.mListener.onAssistWebViewFragmentClose();
                                    }
                                }
                            });
                    fragment.mCompleteSnack.show();
                }
            }
            // Returning false lets the WebView load every URL itself, including the result page.
            return false;
        }
    }

    /**
     * Implemented by the host to close this screen and to react when a result page starts loading.
     */
    public interface OnAssistWebViewFragmentListener {
        void onAssistWebViewFragmentClose();
        void onAssistWebViewFragmentRenderResult();
    }
}
