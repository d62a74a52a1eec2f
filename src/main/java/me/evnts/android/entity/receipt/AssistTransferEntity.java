/*
 * Gson-mapped, serializable holder that pairs a transfer record with a string map read from the
 * "external" JSON object. Nothing in the class assigns either field, so both come from
 * deserialization or stay null.
 */
package me.evnts.android.entity.receipt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

import me.evnts.android.entity.ReceiptTransferEntity;

public class AssistTransferEntity implements Serializable {

    public static final String BASE_URL_KEY = "__base_url";

    @SerializedName("external")
    private Map<String, String> mExternal;

    @SerializedName("transfer")
    private ReceiptTransferEntity mTransfer;

    public ReceiptTransferEntity getTransfer() {
        return mTransfer;
    }

    public Map<String, String> getExternal() {
        return mExternal;
    }
}
