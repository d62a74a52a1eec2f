/*
 * Fetches one spot as SpotEntity by id; the id goes to JsonGetIdRequest, and the @UrlPath template
 * carries the matching {id} placeholder.
 */
package me.evnts.android.net.request.get;

import android.content.Context;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.SpotEntity;
import me.evnts.android.net.request.JsonGetIdRequest;

@UrlPath("/v2/spot/{id}")
public class SpotRequest extends JsonGetIdRequest<SpotEntity> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    public SpotRequest(Context ctx, long id) {
        super(SpotEntity.class, ctx, id);
    }
}
