/*
 * Sends a PUT to the password recovery path with the email as its query parameter and types the
 * result as Void. The constructor passes null as the entity, so the email is the only value this
 * class supplies.
 */
package me.evnts.android.net.request.post;

import android.content.Context;

import java.util.Map;

import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.net.request.JsonPutRequest;
import me.evnts.android.util.Collects;

@Https @UrlPath("/v2/user/password/recover")
public class RecoverPasswordRequest extends JsonPutRequest<Void, Void> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // variables

    public static final String EMAIL_PARAM = "email";

    private String mEmail;

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    public RecoverPasswordRequest(Context context, String email) {
        super(Void.class, context, null);
        mEmail = email;
    }

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // methods

    @Override public Map<String, ?> getQueryParams() {
        // A fresh map replaces the parent's query params rather than extending them; a null email
        // is stored as null.
        Map<String, String> query = Collects.newHashMap();
        query.put(EMAIL_PARAM, mEmail);
        return query;
    }
}
