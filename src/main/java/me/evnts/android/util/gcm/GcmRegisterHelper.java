package me.evnts.android.util.gcm;

import android.content.Context;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.iid.InstanceID;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.concurrent.Callable;

import me.evnts.android.R;
import me.evnts.android.entity.NotifyTokenEntity;
import me.evnts.android.net.request.put.RegisterNotifyTokenRequest;

/**
 * Fetches an InstanceID token off the main thread, then registers it with the server through the
 * given SpiceManager. The listener is optional and hears the outcome of the server request, or the
 * failure to fetch the token.
 */
public class GcmRegisterHelper {
    public static void tryRegister(final Context ctx,
                                   final SpiceManager manager,
                                   @Nullable final OnGcmRegisterListener listener) {
        Task
                .callInBackground(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        String sender = ctx.getString(R.string.mp_gcm_sender_id);
                        InstanceID iid = InstanceID.getInstance(ctx);

                        // getToken blocks on network I/O, which is why it runs inside
                        // callInBackground and not on the caller's thread.
                        return iid.getToken(sender, "GCM", null);
                    }
                })
                .continueWith(new Continuation<String, Object>() {
                    @Override
                    public Object then(final Task<String> task) throws Exception {
                        // continueWith runs on a failed task too: only a token fetched without
                        // an error is registered, else the listener hears of the failure.
                        if (task.isCompleted() && !task.isFaulted()) {
                            final String token = task.getResult();
                            final NotifyTokenEntity entity = new NotifyTokenEntity(token);

                            final RegisterNotifyTokenRequest request =
                                    new RegisterNotifyTokenRequest(ctx, entity);

                            // This continuation runs on Task.UI_THREAD_EXECUTOR, so the request is
                            // started from the main thread. The token captured above is what a
                            // success callback reports.
                            manager.execute(request, new RequestListener<Void>() {
                                @Override
                                public void onRequestFailure(SpiceException spiceException) {
                                    if (listener != null) {
                                        listener.onGcmRegisterFailure(spiceException);
                                    }
                                }

                                @Override
                                public void onRequestSuccess(Void sResponse) {
                                    if (listener != null) {
                                        listener.onGcmRegisterSuccess(token);
                                    }
                                }
                            });
                        } else if (listener != null) {
                            listener.onGcmRegisterFailure(new SpiceException(task.getError()));
                        }
                        // The continuation's result is never read, so null is returned.
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Failure carries the SpiceException from the registration request, or one wrapping the error
     * of the token fetch.
     */
    public interface OnGcmRegisterListener {
        void onGcmRegisterSuccess(String token);
        void onGcmRegisterFailure(SpiceException spiceException);
    }
}
