/*
 * Requests an access token with a password grant and parses the JSON reply as AccessTokenEntity.
 * The constructor stores the user name and password and passes no entity. getFormParams assembles
 * the grant type, the credentials and the client id and secret read from string resources.
 * loadDataFromNetwork form-encodes that map into bytes, posts them to getUrl with postBytes and
 * parses the reply with the shared mapper. getRequestType declares the matching form media type.
 */
package me.evnts.android.net.request.post;

import android.content.Context;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;

import java.util.Map;

import okio.Buffer;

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

    /**
     * Held as given and read only when getFormParams runs; the constructor does no checking.
     */
    private String mUser;
    private String mPassword;

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /  /
    // constructor

    public AccessTokenRequest(Context ctx, String user, String password) {
        // No entity is passed: the values travel form-encoded in the POST body.
        super(AccessTokenEntity.class, ctx, null);
        mUser = user;
        mPassword = password;
    }

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /  /
    // methods

    public Map<String, String> getFormParams() {
        Map<String, String> query = Collects.newHashMap();
        // Fixed grant type value, sent with the user name and password below.
        query.put(GRANT_TYPE_PARAM, "password");
        query.put(USER_NAME_PARAM, mUser);
        query.put(PASSWORD_PARAM, mPassword);
        // Client id and secret are read through the request's context on each call, so the context
        // must still be usable at send time.
        query.put(CLIENT_ID, getContext().getString(R.string.open_oauth_client_id));
        query.put(CLIENT_SECRET, getContext().getString(R.string.open_oauth_client_secret));
        return query;
    }

    /**
     * Declares the form media type that matches the body built in loadDataFromNetwork.
     */
    @Override public MediaType getRequestType() {
        return MediaType.parse("application/x-www-form-urlencoded");
    }

    @Override public AccessTokenEntity loadDataFromNetwork() throws Exception {
        // The password and the client secret go in the body, out of the URL that servers and
        // proxies log.
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (Map.Entry<String, String> entry : getFormParams().entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        Buffer body = new Buffer();
        // writeTo serializes the encoded form into the buffer, and readByteArray drains it into
        // the bytes that postBytes sends.
        form.build().writeTo(body);
        byte[] res = postBytes(getUrl(), body.readByteArray());
        // The reply bytes become a String, and the mapper parses it into the type from
        // getResultType.
        return getMapper().fromJson(new String(res), getResultType());
    }
}
