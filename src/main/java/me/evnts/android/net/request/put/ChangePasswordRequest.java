/*
 * Describes an authorized HTTPS PUT to the user password endpoint: the PasswordEditableEntity
 * passed in is sent as the JSON body, and the reply is parsed into a UserEntity.
 */
package me.evnts.android.net.request.put;

import android.content.Context;

import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.PasswordEditableEntity;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.net.request.JsonPutRequest;

@Https
@UrlPath("/v2/user/password")
public class ChangePasswordRequest extends JsonPutRequest<UserEntity, PasswordEditableEntity> {

    public ChangePasswordRequest(Context ctx, PasswordEditableEntity entity) {
        super(UserEntity.class, ctx, entity);
    }

    @Override
    public boolean isAuthorized() {
        return true;
    }
}
