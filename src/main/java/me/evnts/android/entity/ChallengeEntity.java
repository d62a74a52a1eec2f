package me.evnts.android.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;

import me.evnts.android.util.Strs;

/**
 * Registration captcha. The server sends uuid and data_url; the client sends uuid and answer back,
 * with data_url set to null so it is left out.
 */
public class ChallengeEntity {

    public void setDataUrl(@Nullable String dataUrl) {
        mDataUrl = dataUrl;
    }

    public void setAnswer(@Nullable String answer) {
        mAnswer = answer;
    }

    /**
     * Decodes the base64 payload of the data url, e.g. "data:image/png;base64,iVBOR...".
     * @return image, or null when there is no data url or it can't be decoded
     */
    @Nullable
    public Bitmap toBitmap() {
        if (Strs.isNullOrEmpty(mDataUrl)) {
            return null;
        }
        try {
            String payload = mDataUrl.substring(mDataUrl.indexOf(',') + 1);
            byte[] bytes = Base64.decode(payload, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @SerializedName("uuid")
    private String mUuid;

    @SerializedName("data_url")
    @Nullable
    private String mDataUrl;

    @SerializedName("answer")
    @Nullable
    private String mAnswer;
}
