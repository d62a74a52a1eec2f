// Stand-in for robospice-okhttp's OkHttpSpiceService (the module is not served on Maven Central):
// a real RoboSpice SpiceService that hands its OkHttp 2.x client to each OkHttpSpiceRequest.
package com.octo.android.robospice.okhttp;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.okhttp.OkHttpSpiceRequest;
import com.squareup.okhttp.OkHttpClient;

import java.util.Set;

public abstract class OkHttpSpiceService extends SpiceService {

    /**
     * The client handed to every OkHttpSpiceRequest this service runs.
     */
    protected abstract OkHttpClient getOkHttpClient();

    @Override
    public void addRequest(CachedSpiceRequest<?> request, Set<RequestListener<?>> listRequestListener) {
        if (request.getSpiceRequest() instanceof OkHttpSpiceRequest) {
            ((OkHttpSpiceRequest<?>) request.getSpiceRequest()).setOkHttpClient(getOkHttpClient());
        }
        super.addRequest(request, listRequestListener);
    }
}
