// Stand-in for Google Play services' Places (the device's host program, not served here): answers
// built from the inputs. An autocomplete query gives one prediction whose description is the query
// itself and whose id carries the centre of the bounds and the query; place details decode that
// id; the current place is the device's last known location, if any.
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Places {

    public static final Api GEO_DATA_API = new Api();
    public static final Api PLACE_DETECTION_API = new Api();
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
    public static final PlaceDetectionApi PlaceDetectionApi = new PlaceDetectionApi();

    private Places() {
    }

    public static final class GeoDataApi {
        private GeoDataApi() {
        }

        /**
         * The filter is not modelled (the app passes null).
         */
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
                GoogleApiClient client, String query, LatLngBounds bounds, Object filter) {
            double lat = 0;
            double lng = 0;
            if (bounds != null) {
                lat = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
                lng = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
            }
            String id = String.format(Locale.US, "%f,%f,%s", lat, lng, query);
            return answer(new AutocompletePredictionBuffer(
                    Collections.singletonList(new AutocompletePrediction(id, query))));
        }

        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            List<Place> places = new ArrayList<>();
            for (String id : placeIds) {
                String[] parts = id.split(",", 3);
                LatLng latLng = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                places.add(new Place(parts[2], parts[2], latLng));
            }
            return answer(new PlaceBuffer(places));
        }
    }

    public static final class PlaceDetectionApi {
        private PlaceDetectionApi() {
        }

        /**
         * The filter is not modelled (the app passes null). The one place found is named by its
         * coordinates and has no address.
         */
        @SuppressWarnings("MissingPermission")
        public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, Object filter) {
            LocationManager manager = (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            List<PlaceLikelihood> likelihoods = new ArrayList<>();
            if (last != null) {
                String name = String.format(Locale.US, "%.5f, %.5f", last.getLatitude(), last.getLongitude());
                LatLng latLng = new LatLng(last.getLatitude(), last.getLongitude());
                likelihoods.add(new PlaceLikelihood(new Place(name, null, latLng)));
            }
            return answer(new PlaceLikelihoodBuffer(likelihoods));
        }
    }

    private static <R extends Result> PendingResult<R> answer(final R result) {
        return new PendingResult<R>() {
            @Override
            public void setResultCallback(final ResultCallback<? super R> callback) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
            }
        };
    }
}
