/*
 * RoboSpice service that runs network requests on three worker threads with one OkHttp client held
 * in a static field. The cache manager it creates is a bare CacheManager with no persisters added
 * here. The shared client comes from httpClientDefaultInstance, which keeps OkHttp's own
 * certificate and host name checks and sets 32-second connect, read and write timeouts.
 */
package me.evnts.android.service;

import android.app.Application;

import com.octo.android.robospice.okhttp.OkHttpSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.squareup.okhttp.OkHttpClient;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class MintPaySpiceService extends OkHttpSpiceService {
    /**
     * Number of requests this service can run at once; further requests wait for a free thread.
     */
    private static final int THREAD_COUNT = 3;
    /**
     * Applied separately to connect, read and write, so one request can take longer than 32
     * seconds in total.
     */
    private static final long DEFAULT_TIMEOUT = 32L;//by default in seconds

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        return new CacheManager();
    }

    @Override
    protected OkHttpClient getOkHttpClient() {
        // Returns the same static client on each call, so every request run by any instance of
        // this service uses its settings.
        return sHttpClientInstance;
    }

    @Override
    public int getThreadCount() {
        return THREAD_COUNT;
    }

    /**
     * Created once when the class is initialized and never reassigned.
     */
    private static final OkHttpClient sHttpClientInstance = httpClientDefaultInstance();

    /**
     * Instantiates http client with default certificate and host name checks
     *
     * @return default http client instance
     */
    public static OkHttpClient httpClientDefaultInstance() {
        // Each call builds a new client; only the static field keeps a single shared one.
        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        client.setReadTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        client.setWriteTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);

        return client;
    }


    /**
     * @return hostname verification disabled http client (it trusts everything)
     */
    protected static OkHttpClient httpClientUnsafeInstance() {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new NopTrustManager()
            };

            // Install the all-trusting trust manager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            final OkHttpClient client = new OkHttpClient();
            client.setSslSocketFactory(sslSocketFactory);
            client.setHostnameVerifier(new NopHostVerifier());
            client.setConnectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            client.setReadTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            client.setWriteTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);

            return client;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing, just accepts any host name
     */
    private static class NopHostVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    /**
     * Does nothing, just trusting everyone
     */
    private static class NopTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
