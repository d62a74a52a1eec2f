/*
 * Base for the app's RoboSpice OkHttp requests. It builds each call's URL from a base (the Active
 * resource or a BaseUrl annotation, optionally forced to https) and a UrlPath annotation. It then
 * fills in the path and query parameters that subclasses supply by overriding the getters. It also
 * supplies the shared HTTP client, language and bearer-token headers, a single-retry policy, and
 * parsing of JSON error bodies into ErrEntity.
 */
package me.evnts.android.net.request;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.octo.android.robospice.request.okhttp.OkHttpSpiceRequest;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.util.Map;

import me.evnts.android.R;
import me.evnts.android.annotations.request.BaseUrl;
import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.AccessTokenEntity;
import me.evnts.android.entity.ErrEntity;
import me.evnts.android.net.SingleRetryPolicy;
import me.evnts.android.service.MintPaySpiceService;
import me.evnts.android.storage.MemoryStorage;
import me.evnts.android.storage.Storage;
import me.evnts.android.util.Collects;
import me.evnts.android.util.Locales;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Uris;

import org.apache.commons.io.IOUtils;

public abstract class BaseRequest<T> extends OkHttpSpiceRequest<T> {

    public static final String AUTH_TOKEN_HEADER = "Authorization";
    public static final String ACCEPT_LANGUAGE = "Accept-Language";
    public static final String TOKEN_FORMAT = "Bearer %s";

    public static final String CONTENT_ENCODING = "UTF-8";

    private Context mContext;
    private Storage mStorage;

    public BaseRequest(Class<T> clazz, Context ctx) {
        super(clazz);
        mContext = ctx;
        // Token storage read later by getHeaders.
        mStorage = MemoryStorage.getInstance(ctx);

        // Every request retries once on failure.
        setRetryPolicy(new SingleRetryPolicy());
    }

    @Override
    public OkHttpClient getOkHttpClient() {
        return MintPaySpiceService.httpClientDefaultInstance();
    }

    public Map<String, String> getHeaders() {
        Map<String, String> headers = Collects.newHashMap();

        final Storage storage = getStorage();

        headers.put(ACCEPT_LANGUAGE, Locales.acceptLanguage());

        // The token is sent only when storage holds one and the subclass opts in by overriding
        // isAuthorized.
        if (storage.isAuthorized() && isAuthorized()) {
            AccessTokenEntity entity = storage.getAccessTokenEntity();
            headers.put(AUTH_TOKEN_HEADER, String.format(TOKEN_FORMAT, entity.getToken()));
        }

        return headers;
    }

    public Context getContext() {
        return mContext;
    }

    public Storage getStorage() {
        return mStorage;
    }

    public Map<String, ?> getPathParams() {
        return null;
    }

    public Map<String, ?> getQueryParams() {
        return null;
    }

    public String getBaseUrl() {
        final Resources resources = mContext.getResources();
        String base;
        try {
            base = resources.getString(R.string.Active);
            if (base.endsWith("/")) {
                // drop the trailing slash
                base = base.substring(0, base.length() - 1);
            }
        } catch (Resources.NotFoundException e) {
            // A missing resource leaves base null, which throws below unless a BaseUrl annotation
            // supplies one.
            base = null;
        }

        Class clazz = getClass();

        // if BaseUrl provided, then override base url, as well as force https settings (if set)
        Annotation forced = clazz.getAnnotation(BaseUrl.class);
        Annotation secured = clazz.getAnnotation(Https.class);

        if (forced != null) {
            base = ((BaseUrl)forced).value();
        }

        // base url should come from resources or BaseUrl
        if (Strs.isNullOrEmpty(base)) {
            throw new IllegalStateException("Active url must be defined");
        }

        // Https only applies when the base does not contain "thor"; such bases keep their scheme.
        if ((secured != null) && !base.contains("thor")) {
            base = Uris.forceHttps(base);
        }

        return base;
    }

    public String getUrlPath() {
        String path = null;

        Class clazz = getClass();
        Annotation annotation = clazz.getAnnotation(UrlPath.class);
        if (annotation != null) {
            try {
                UrlPath urlPath = (UrlPath)annotation;
                // index() selects an empty path, so the request hits the base URL itself.
                if (urlPath.index()) {
                    path = "";
                } else {
                    path = urlPath.value();
                }
            } catch (ClassCastException ex) { }
        }

        // no usable UrlPath annotation
        if (path == null) {
            String msg = "Can't find " + UrlPath.class.getSimpleName()  + " annotation";
            throw new IllegalStateException(msg);
        }

        // Placeholders are filled from getPathParams, which is null unless a subclass overrides
        // it.
        return Uris.expandPath(path, getPathParams());
    }

    public String getUrl() {
        return Uris.expandQuery(getBaseUrl() + getUrlPath(), getQueryParams(), hasEncodedQueryParams());
    }

    public boolean hasEncodedQueryParams() {
        return false;
    }

    /**
     * Defaults to anonymous calls; subclasses return true to get the Authorization header.
     */
    public boolean isAuthorized() {
        return false;
    }

    /**
     * Reads the whole response body as UTF-8 text. Returns null when the body is empty or is not
     * valid JSON for ErrEntity.
     */
    protected ErrEntity extractJsonErrorIfSet(Response res) throws IOException {
        ErrEntity error = null;

        Gson mapper = new Gson();
        InputStream in = res.body().byteStream();
        if (in != null) {
            StringWriter writer = new StringWriter();
            IOUtils.copy(in, writer, CONTENT_ENCODING);
            String json = writer.toString();
            if (!Strs.isNullOrEmpty(json)) {
                try {
                    error = mapper.fromJson(json, ErrEntity.class);
                } catch (JsonSyntaxException ex) { }
            }
        }

        return error;
    }

}
