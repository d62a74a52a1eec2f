/*
 * Describes an authorized PUT that sends a NotifyTokenEntity as JSON to the self-registration
 * endpoint. Unlike its neighbours it has no @Https annotation, and the reply type is Void.
 */
package me.evnts.android.net.request.put;

import android.content.Context;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.NotifyTokenEntity;
import me.evnts.android.net.request.JsonPutRequest;

@UrlPath("/v2/ext/notify/register/self")
public class RegisterNotifyTokenRequest extends JsonPutRequest<Void, NotifyTokenEntity> {

    public RegisterNotifyTokenRequest(Context ctx, NotifyTokenEntity entity) {
        super(Void.class, ctx, entity);
    }

    @Override
    public boolean isAuthorized() {
        return true;
    }
}
