/*
 * Posts a RegisterUserEntity-style external user record to the external OAuth account path and
 * parses the reply as ExtAccessTokenEntity; isAuthorized is not overridden here.
 */
package me.evnts.android.net.request.post;

import android.content.Context;

import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ExtAccessTokenEntity;
import me.evnts.android.entity.RegisterExtUserEntity;
import me.evnts.android.net.request.JsonPostRequest;

@Https @UrlPath("/v2/ext/oauth/account")
public class ExtAccessTokenRequest  extends JsonPostRequest<ExtAccessTokenEntity, RegisterExtUserEntity> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    public ExtAccessTokenRequest(Context context, RegisterExtUserEntity entity) {
        super(ExtAccessTokenEntity.class, context, entity);
    }
}
