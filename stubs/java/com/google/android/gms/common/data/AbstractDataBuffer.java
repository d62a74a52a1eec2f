// Stand-in for Google Play services' AbstractDataBuffer (the device's host program, not served
// here): a list of answers that always reports success.
package com.google.android.gms.common.data;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T> {

    private final List<T> mItems;

    protected AbstractDataBuffer(List<T> items) {
        mItems = items;
    }

    public T get(int position) {
        return mItems.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return mItems.iterator();
    }

    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }

    /**
     * Nothing native to free here.
     */
    public void release() {
    }
}
