/*
 * Asks the app's server to resolve free-text address input into a ResolvedAddressEntity. The text
 * is sent as a query parameter, and two inherited headers are dropped before sending.
 */
package me.evnts.android.net.request.ext.taxi;

import android.content.Context;

import java.util.Map;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ext.taxi.ResolvedAddressEntity;
import me.evnts.android.net.request.JsonGetRequest;
import me.evnts.android.util.Collects;
import me.evnts.android.util.Strs;

@UrlPath("/v2/ext/taxi/geo/resolve")
public class ResolveAddressRequest extends JsonGetRequest<ResolvedAddressEntity> {
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String ACCEPT = "Accept";

    /**
     * The query key is "address", although the field holding the text is named street.
     */
    private static final String STREET_PARAM = "address";
    private String mStreet;

    public ResolveAddressRequest(Context context, String street) {
        super(ResolvedAddressEntity.class, context);
        mStreet = Strs.nullToEmpty(street);

    }

    @Override
    public Map<String, ?> getQueryParams() {
        Map<String, String> params = Collects.newHashMap();
        params.put(STREET_PARAM, mStreet);
        return params;
    }

    /**
     * Starts from the inherited headers and strips Content-Type and Accept, so this GET goes out
     * without them. The inherited map must be mutable, or remove would throw; removing a key that
     * is absent does nothing.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        headers.remove(CONTENT_TYPE_HEADER);
        headers.remove(ACCEPT);
        return headers;
    }
}
