/*
 * Fetches a ChallengeEntity from /v2/challenge as a plain JSON GET, adding nothing beyond the
 * path, result type and context given to JsonGetRequest.
 */
package me.evnts.android.net.request.get;

import android.content.Context;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ChallengeEntity;
import me.evnts.android.net.request.JsonGetRequest;

@UrlPath("/v2/challenge")
public class ChallengeRequest extends JsonGetRequest<ChallengeEntity> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    public ChallengeRequest(Context ctx) {
        super(ChallengeEntity.class, ctx);
    }


}
