/*
 * Drives the social OAuth login inside a WebView. It builds the VK and Facebook authorization URLs
 * around redirect URLs made from app resources. It then watches page loads: progress and ordinary
 * pages go to the listener. When a redirect page finishes, it runs JavaScript that writes the page
 * body to the console, where SocialChromeWebViewClient parses it as the access token.
 */
package me.evnts.android.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.evnts.android.R;

public class SocialWebViewClient extends WebViewClient {

    /**
     * The single %s receives the redirect URL from getVkRedirectUrl.
     */
    public static final String VK_URL_FORMAT = "https://oauth.vk.com/authorize?" +
            "client_id=YOUR_VK_CLIENT_ID" +
            "&scope=email" +
            "&display=touch" +
            "&response_type=code" +
            "&redirect_uri=%s";

    public static final String FB_URL_FORMAT = "https://www.facebook.com/dialog/oauth?" +
            "client_id=YOUR_FB_CLIENT_ID" +
            "&scope=email" +
            "&redirect_uri=%s";

    private Context mContext;
    private OnSocialWebViewListener mSocialWebViewListener;

    public SocialWebViewClient(Context ctx, OnSocialWebViewListener listener) {
        mContext = ctx;
        mSocialWebViewListener = listener;
    }

    /**
     * Plain concatenation, so the Active value and the path resource must fit together without an
     * added separator.
     */
    public String getVkRedirectUrl() {
        String base = mContext.getString(R.string.Active);
        String path = mContext.getString(R.string.VkPath);
        return base + path;
    }

    public String getFbRedirectUrl() {
        String base = mContext.getString(R.string.Active);
        String path = mContext.getString(R.string.FbPath);
        return base + path;
    }

    public String getVkUrl() {
        return String.format(VK_URL_FORMAT, getVkRedirectUrl());
    }

    public String getFbUrl() {
        return String.format(FB_URL_FORMAT, getFbRedirectUrl());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The listener may be null; page events are then dropped.
        if (mSocialWebViewListener != null) {
            mSocialWebViewListener.onSocialWebViewProgress(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A prefix match, so the redirect page counts whatever query string the provider appends.
        // Such pages are not reported through onSocialWebViewLoad.
        if (url.startsWith(getVkRedirectUrl()) || url.startsWith(getFbRedirectUrl())) {
            view.loadUrl("javascript:console.log(document.body.innerText);");
        } else if (mSocialWebViewListener != null) {
            mSocialWebViewListener.onSocialWebViewLoad(view, url);
        }
    }

    public interface OnSocialWebViewListener {

        void onSocialWebViewLoad(WebView view, String url);

        void onSocialWebViewProgress(WebView view, String url, Bitmap favicon);

    }

}
