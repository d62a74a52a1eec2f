package me.evnts.android.net;

import android.support.annotation.NonNull;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.google.gson.Gson;

import me.evnts.android.entity.AccessTokenEntity;

public class SocialChromeWebViewClient extends WebChromeClient {

    private OnSocialLoginListener mSocialLoginListener;

    public SocialChromeWebViewClient(OnSocialLoginListener listener) {
        mSocialLoginListener = listener;
    }

    /**
     * A console log message from the page is taken as the login result. SocialWebViewClient logs
     * the redirect page's body text here; the pages' own warnings and errors are left to the
     * default handling.
     */
    @Override
    public boolean onConsoleMessage(@NonNull ConsoleMessage msg) {
        if (msg.messageLevel() != ConsoleMessage.MessageLevel.LOG) {
            return super.onConsoleMessage(msg);
        }
        String message = msg.message();

        Gson gson = new Gson();

        try {
            // Non-JSON text throws and empty text yields null. Both cases are reported as errors
            // with the raw message.
            AccessTokenEntity entity = gson.fromJson(message, AccessTokenEntity.class);

            if (entity == null) {
                mSocialLoginListener.onSocialLoginError(message);
            } else {
                mSocialLoginListener.onSocialLogin(entity);
            }
        } catch (Exception e) {
            mSocialLoginListener.onSocialLoginError(message);
        }

        // Returning true marks the message as handled.
        return true;
    }

    public interface OnSocialLoginListener {

        void onSocialLogin(AccessTokenEntity entity);

        void onSocialLoginError(String error);

    }

}
