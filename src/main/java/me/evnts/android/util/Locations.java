/*
 * Turns geocoder addresses into short street-and-building labels and looks up addresses for a map
 * coordinate off the calling thread. fetchAddressesAsync wraps fetchAddress in a bolts background
 * Task, and fetchAddress asks the platform Geocoder for at most one address in the Russian locale.
 */
package me.evnts.android.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import bolts.Task;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class Locations {
    private static final String ADJUSTED_BUILDING = "[0-9]+\\-[0-9]+";
    private static final int MAX_GEO_RESULTS = 1;
    /**
     * Geocoder results are requested in Russian whatever the device locale is.
     */
    private static final Locale DEFAULT_LOCALE = new Locale(Locales.RU);

    private Context mContext;

    public Locations(Context ctx) {
        mContext = ctx;
    }

    public static String formatAddress(Address address) {
        String thoroughfare = Strs.nullToEmpty(address.getThoroughfare());
        String featureName = Strs.nullToEmpty(address.getFeatureName());

        String format = thoroughfare;
        // The building is appended only when present and different from the street, so "Main St"
        // with feature name "12-14" gives "Main St, 12".
        if (!Strs.isNullOrEmpty(featureName) && !featureName.equalsIgnoreCase(thoroughfare)) {
            // keep only the first building number of a range
            if (featureName.matches(ADJUSTED_BUILDING)) {
                int dashPos = featureName.indexOf('-');
                featureName = featureName.substring(0, dashPos);
            }
            format += ", " + featureName;
        }

        // Without a street name the whole label falls back, even when a building number is known.
        if (Strs.isNullOrEmpty(thoroughfare)) {
            format = Strs.nullToEmpty(null);
        }

        return format;
    }

    public Task<List<Address>> fetchAddressesAsync(LatLng loc) {
        return Task.callInBackground(new Callable<List<Address>>() {
            @Override
            public List<Address> call() throws Exception {
                return fetchAddress(loc);
            }
        });
    }

    protected List<Address> fetchAddress(LatLng loc) {
        Geocoder geocoder = new Geocoder(mContext, DEFAULT_LOCALE);
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(loc.latitude, loc.longitude, MAX_GEO_RESULTS);
            // A result that Collects.isEmpty reports as empty, and an IOException below, both
            // become a new empty list.
            if (Collects.isEmpty(addresses)) {
                addresses = new ArrayList<>();
            }
        } catch (IOException e) {
            addresses = new ArrayList<>();
        }

        return addresses;
    }
}
