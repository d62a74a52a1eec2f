/*
 * Reverse-geocodes one coordinate through the Yandex geocoder and parses the JSON reply into
 * ResponseWrapperEntity. The point goes into a single "geocode" query value with longitude first.
 */
package me.evnts.android.net.request.ext.geo;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

import me.evnts.android.annotations.request.BaseUrl;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ext.geo.ynx.ResponseWrapperEntity;
import me.evnts.android.net.request.JsonGetRequest;
import me.evnts.android.util.Collects;

@BaseUrl("https://geocode-maps.yandex.ru")
@UrlPath("/1.x")
public class YnxReverseRequest extends JsonGetRequest<ResponseWrapperEntity> {

    /**
     * Longitude comes first, and the pipe separates the two numbers so that locale commas can be
     * told apart from the final separator.
     */
    private static final String LNG_LAT_FMT = "%f|%f";
    private LatLng mLatLng;

    public YnxReverseRequest(Context context, LatLng latLng) {
        super(ResponseWrapperEntity.class, context);
        mLatLng = latLng;
    }

    @Override
    public Map<String, ?> getQueryParams() {
        Map<String, String> params = Collects.newHashMap();

        // %f follows the default locale and prints six decimals; on a Russian locale this gives
        // "37,617700|55,755800". Commas become dots first and then the pipe becomes a comma, which
        // yields "37.617700,55.755800". In the other order the separator would end up as a dot.
        String pos = String.format(LNG_LAT_FMT, mLatLng.longitude, mLatLng.latitude).replace(',', '.').replace('|', ',');
        params.put("geocode", pos);
        params.put("format", "json");
        params.put("", "");
        // Asks for house-level objects and caps the result count at six.
        params.put("kind", "house");
        params.put("results", "6");

        return params;
    }
}
