/*
 * Turns a RoboSpice failure into a NetError, a kind code plus a localized message taken from the
 * activity's resources. Checks run in a fixed order: missing activity, no network, cancellation,
 * then a runtime-caused network failure. After those come a server-supplied error message and
 * finally the HTTP status from an HttpException cause. Anything that is not an HttpException ends
 * up as an unknown error.
 */
package me.evnts.android.net;

import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.net.HttpURLConnection;

import javax.annotation.Nullable;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.entity.ErrEntity;
import me.evnts.android.util.Strs;

public class ResponseHelper {

    public static NetError handleSpiceException(SpiceException ex, BaseActivity atv) {
        NetError e;
        // Without an activity no string resources can be loaded, so a fixed English text is used.
        if (atv == null) {
            e = new NetError(NetError.KIND_UNKNOWN, "Undefined");
        } else if (ex instanceof NoNetworkException) {
            String msg = atv.getString(R.string.no_network_error);
            e = new NetError(NetError.KIND_NO_NETWORK, msg);
        } else if (ex instanceof RequestCancelledException) {
            e = new NetError(NetError.KIND_CANCELLED, null);
        } else {
            // A RuntimeException underneath a NetworkException is reported as service unavailable
            // and returns at once, skipping the HTTP status mapping.
            if (ex instanceof NetworkException) {
                Throwable cause = ex.getCause();
                if (cause != null && cause instanceof RuntimeException) {
                    String msg = atv.getString(R.string.service_unavailable);
                    return new NetError(NetError.KIND_UNAVAILABLE, msg);
                }
            }
            try {
                // A cause of any other type throws ClassCastException here, which the catch below
                // turns into an unknown error.
                HttpException httpEx = (HttpException) ex.getCause();
                if (httpEx == null) {
                    // a missing cause is handled like a non-http exception
                    throw new ClassCastException();
                }

                // Stays 500 when no response is attached. An HttpException that only wraps an
                // IOException from ContentRequest therefore maps to the server error message.
                int httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
                ErrEntity error = httpEx.getError();
                if (httpEx.getResponse() != null) {
                    httpStatus = httpEx.getResponse().code();
                }

                // A non-empty message from the server's error body wins over every status-based
                // message.
                if (error != null) {
                    String msg = error.getMessage();
                    if (!Strs.isNullOrEmpty(msg)) {
                        return new NetError(NetError.KIND_LOCALIZED, msg);
                    }
                }

                // Example: 404 and 500 both give server_error, 503 and 504 give
                // service_unavailable, and a 502 falls to the final branch as unknown.
                if (HttpURLConnection.HTTP_BAD_REQUEST == httpStatus) {
                    String msg = atv.getString(R.string.bad_request_error);
                    e = new NetError(NetError.KIND_HTTP, msg);
                } else if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                    String msg = atv.getString(R.string.unauthorized_error);
                    e = new NetError(NetError.KIND_UNAUTHORIZED, msg);
                } else if (HttpURLConnection.HTTP_FORBIDDEN == httpStatus) {
                    String msg = atv.getString(R.string.forbidden_error);
                    e = new NetError(NetError.KIND_FORBIDDEN, msg);
                } else if ((HttpURLConnection.HTTP_INTERNAL_ERROR == httpStatus) ||
                        (HttpURLConnection.HTTP_NOT_FOUND == httpStatus)) {
                    String msg = atv.getString(R.string.server_error);
                    e = new NetError(NetError.KIND_HTTP, msg);
                } else if ((HttpURLConnection.HTTP_UNAVAILABLE == httpStatus) ||
                        (HttpURLConnection.HTTP_GATEWAY_TIMEOUT == httpStatus)) {
                    String msg = atv.getString(R.string.service_unavailable);
                    e = new NetError(NetError.KIND_UNAVAILABLE, msg);
                } else {
                    String msg = atv.getString(R.string.undefined_error);
                    e = new NetError(NetError.KIND_UNKNOWN, msg);
                }
            } catch (ClassCastException castError) {
                // non-http exception
                String msg = atv.getString(R.string.undefined_error);
                e = new NetError(NetError.KIND_UNKNOWN, msg);
            }
        }
        return e;
    }

    /**
     * Kind codes share a high hex digit per family: 0x01xxx general, 0x02xxx connectivity, 0x03xxx
     * HTTP status, 0x04xxx server text.
     */
    public static class NetError {

        public static final int KIND_UNKNOWN  = 0x01000;
        public static final int KIND_CANCELLED  = 0x01001;

        public static final int KIND_HTTP  = 0x03000;
        public static final int KIND_UNAUTHORIZED  = 0x03001;
        public static final int KIND_FORBIDDEN  = 0x03002;

        public static final int KIND_NO_NETWORK = 0x02000;
        public static final int KIND_UNAVAILABLE = 0x02001;

        public static final int KIND_LOCALIZED = 0x04000;

        public static final int KIND_NOT_ACCEPTABLE = 0x05000;

        private int mKind;
        private String mMessage;

        public NetError(int kind, @Nullable String message) {
            mKind = kind;
            mMessage = message;
        }

        public int getKind() {
            return mKind;
        }

        public String getMessage() {
            // Never returns null; a cancelled request, built with a null message, yields "".
            return Strs.nullToEmpty(mMessage);
        }

    }

}
