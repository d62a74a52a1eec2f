package me.evnts.android.util;

import com.squareup.okhttp.HttpUrl;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.evnts.android.entity.ext.hrc.HrcQueryEntity;

public class Uris {
    /**
     * Captures the name inside braces with no slash in it, for example "id" from "/a/{id}/b".
     */
    private static final Pattern NAMES_PATTERN = Pattern.compile("\\{([^/]+?)\\}");

    /**
     * Matches "/products/123/" or "/product/123#/" and captures 123.
     */
    public static final Pattern PRODUCT_ID_PATTERN = Pattern.compile("/products?/([0-9]+)#?/");
    /**
     * For example, "/hrc/spot/ab12/product/7" gives spot "ab12" and product 7.
     */
    public static final Pattern HRC_SPOT_ID_PATTERN = Pattern.compile("/hrc/spot/([A-Za-z0-9]+)/product/([0-9]+)/?");

    /**
     * Expand url with query parameters
     * @param baseUrl base url without query params
     * @param params query parameters
     * @return expanded url with query
     */
    public static String expandQuery(String baseUrl,
        Map<String, ?> params, boolean encodedNames) {
        String url = baseUrl;
        if (params != null) {
            // baseUrl must be an absolute http or https URL. HttpUrl.parse returns null otherwise,
            // and newBuilder then throws a NullPointerException.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                String name = entry.getKey();
                if (entry.getValue() != null) {
                    String value = entry.getValue().toString();
                    // Null and empty values are skipped, so no "name=" pair is ever added.
                    if (!Strs.isNullOrEmpty(value)) {
                        if (encodedNames) {
                            // The encoded variant takes the name and the value as already
                            // percent-encoded. The plain variant encodes both.
                            urlBuilder.addEncodedQueryParameter(name, value);
                        } else {
                            urlBuilder.addQueryParameter(name, value);
                        }
                    }
                }
            }

            HttpUrl httpUrl = urlBuilder.build();
            // Even an empty map sends the URL through HttpUrl, which may re-encode it.
            url = httpUrl.toString();
        }

        return url;
    }

    /**
     * Expand url path parameters
     * @param url URL template with path parameters
     * @param pathParams parameters to bind
     * @return expanded url with bound path parameters
     */
    public static String expandPath(String url, Map<String, ?> pathParams) {
        String result = url;
        if (pathParams != null) {
            result = expandTemplate(url, pathParams);
        }

        return result;
    }

    /**
     * Replace {name} placeholders in a template with values from the map
     * @param src template
     * @param vars map of variables
     */
    private static String expandTemplate(String src, Map<String, ?> vars) {
        if (src == null) {
            return null;
        }
        //check if we have no templated fields
        if (src.indexOf('{') == -1) {
            return src;
        }

        Matcher matcher = NAMES_PATTERN.matcher(src);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String value = matcher.group(1);
            // A placeholder such as "{id:[0-9]+}" is looked up as "id". Text after the colon is
            // ignored.
            String variableName = getVariableName(value);
            Object variableValue = vars.get(variableName);
            // A missing variable becomes an empty string, so "/u/{id}" with no id gives "/u/".
            String variableValueString = getVariableValueAsString(variableValue);
            // Quoting keeps any $ or \ in a value literal instead of being read as group
            // references.
            String replacement = Matcher.quoteReplacement(variableValueString);
            matcher.appendReplacement(buffer, replacement);
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private static String getVariableName(String value) {
        int colon = value.indexOf(':');
        return colon != -1 ? value.substring(0, colon) : value;
    }

    private static String getVariableValueAsString(Object variableValue) {
        return variableValue != null ? variableValue.toString() : "";
    }

    /**
     * Switch the url to the https scheme, adding it when no scheme is given.
     * @param url to secure
     * @return url with secured scheme
     */
    public static String forceHttps(String url) {
        String rUrl = url;
        String http = "http://";
        String https = "https://";

        if (url.startsWith(http)) {
            rUrl = https + url.substring(http.length());
        } else if (!url.startsWith(https)) {
            rUrl = https + url;
        }

        return rUrl;
    }

    public static Long parseProductId(String url) {
        Matcher matcher = PRODUCT_ID_PATTERN.matcher(url);
        // Returns 0 when there is no match. A digit run beyond the range of long throws
        // NumberFormatException.
        return matcher.find() ? Long.valueOf(matcher.group(1)) : 0L;
    }

    public static HrcQueryEntity parseHrcQuery(String uri) {
        Matcher matcher = HRC_SPOT_ID_PATTERN.matcher(uri);
        // Returns null when the URI does not match.
        return matcher.find() ? new HrcQueryEntity(matcher.group(1), Long.valueOf(matcher.group(2))) : null;
    }

    public static String unSecureUrl(String img) {
        String https = "https://";
        String http = "http://";
        String url = Strs.nullToEmpty(img);
        return url.startsWith(https) ? http + url.substring(https.length()) : url;
    }
}
