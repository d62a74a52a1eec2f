/*
 * Creates a user account by posting a RegisterUserEntity and parses the reply as UserEntity; the
 * entity goes to JsonPostRequest, and isAuthorized is not overridden.
 */
package me.evnts.android.net.request.post;

import android.content.Context;

import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.RegisterUserEntity;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.net.request.JsonPostRequest;

@Https @UrlPath("/v2/user")
public class RegisterUserRequest extends JsonPostRequest<UserEntity, RegisterUserEntity> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    public RegisterUserRequest(Context context, RegisterUserEntity entity) {
        super(UserEntity.class, context, entity);
    }
}
