/*
 * Singleton Storage that keeps the taxi car type and comment only in fields of this object, so
 * they reset when the process restarts. Every other setting persists through BaseStorage in the
 * private LOCAL_PREFERENCES file.
 */
package me.evnts.android.storage;

import android.content.Context;

import me.evnts.android.entity.ext.taxi.TaxiOrderEntity;

public class MemoryStorage extends BaseStorage {

    private static volatile MemoryStorage sInstance;

    private int mCarType;
    private String mComment;

    private MemoryStorage(Context ctx) {
        super(ctx.getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE));
        // New instances start with the sedan service type and a null comment.
        mCarType = TaxiOrderEntity.SERVICE_TYPE_SEDAN;
    }

    public static Storage getInstance(final Context ctx) {
        // Double-checked locking: the volatile field makes a fully built instance visible to other
        // threads, and the context is used only on the first call.
        if (sInstance == null) {
            synchronized (MemoryStorage.class) {
                if (sInstance == null) {
                    sInstance = new MemoryStorage(ctx);
                }
            }
        }
        return sInstance;
    }

    @Override
    public int getTaxiCarType() {
        return mCarType;
    }

    @Override
    public void setTaxiCarType(int carType) {
        mCarType = carType;
    }

    @Override
    public String getTaxiComment() {
        return mComment;
    }

    @Override
    public void setTaxiComment(String comment) {
        mComment = comment;
    }
}
