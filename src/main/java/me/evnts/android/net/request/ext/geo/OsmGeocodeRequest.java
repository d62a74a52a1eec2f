/*
 * Reverse-geocodes one coordinate through the Nominatim service over plain HTTP, with a JSON reply
 * parsed into OsmGeoEntity.
 */
package me.evnts.android.net.request.ext.geo;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

import me.evnts.android.annotations.request.BaseUrl;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ext.geo.OsmGeoEntity;
import me.evnts.android.net.request.JsonGetRequest;
import me.evnts.android.util.Collects;

@BaseUrl("http://nominatim.openstreetmap.org")
@UrlPath("/reverse")
public class OsmGeocodeRequest extends JsonGetRequest<OsmGeoEntity> {

    /**
     * Read only when the query is built, so a null coordinate fails there rather than in the
     * constructor.
     */
    private LatLng mLatLng;

    public OsmGeocodeRequest(Context context, LatLng latLng) {
        super(OsmGeoEntity.class, context);
        mLatLng = latLng;
    }

    /**
     * Asks for JSON with Russian-language names, at zoom 18, for the stored point.
     */
    @Override
    public Map<String, ?> getQueryParams() {
        Map<String, String> params = Collects.newHashMap();
        params.put("format", "json");
        params.put("accept-language", "ru");
        params.put("zoom", "18");
        // Double.toString ignores the device locale and always uses a dot, so 55.7558 is sent as
        // "55.7558" even on a comma-decimal device.
        params.put("lat", Double.toString(mLatLng.latitude));
        params.put("lon", Double.toString(mLatLng.longitude));
        return params;
    }
}
