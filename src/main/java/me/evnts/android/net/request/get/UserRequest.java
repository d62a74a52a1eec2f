/*
 * Fetches the current user's own record as UserEntity with a plain JSON GET to the self path,
 * marked @Https and answering true to isAuthorized.
 */
package me.evnts.android.net.request.get;

import android.content.Context;

import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.net.request.JsonGetRequest;

@Https @UrlPath("/v2/user/self")
public class UserRequest extends JsonGetRequest<UserEntity> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    public UserRequest(Context context) {
        super(UserEntity.class, context);
    }

    @Override public boolean isAuthorized() {
        return true;
    }
}
