package me.evnts.android.net.request.post;

import android.content.Context;

import java.util.Map;

import me.evnts.android.R;
import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.AccessTokenEntity;
import me.evnts.android.net.request.JsonPostRequest;
import me.evnts.android.util.Collects;

@Https @UrlPath("/v2/oauth/access_token")
public class AccessTokenRequest extends JsonPostRequest<AccessTokenEntity, Void> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /  /
    // variables

    public static final String GRANT_TYPE_PARAM = "grant_type";
    public static final String USER_NAME_PARAM  = "username";
    public static final String PASSWORD_PARAM   = "password";
    public static final String CLIENT_ID        = "client_id";
    public static final String CLIENT_SECRET    = "client_secret";

    private String mUser;
    private String mPassword;

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /  /
    // constructor

    public AccessTokenRequest(Context ctx, String user, String password) {
        // No body is sent: null is passed, and all values travel as query parameters.
        super(AccessTokenEntity.class, ctx, null);
        mUser = user;
        mPassword = password;
    }

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /  /
    // methods

    @Override public Map<String, ?> getQueryParams() {
        Map<String, String> query = Collects.newHashMap();
        // OAuth password grant: the user name and password are traded for a token, together with
        // the client id and secret read from string resources.
        query.put(GRANT_TYPE_PARAM, "password");
        query.put(USER_NAME_PARAM, mUser);
        query.put(PASSWORD_PARAM, mPassword);
        query.put(CLIENT_ID, getContext().getString(R.string.open_oauth_client_id));
        query.put(CLIENT_SECRET, getContext().getString(R.string.open_oauth_client_secret));
        return query;
    }
}
