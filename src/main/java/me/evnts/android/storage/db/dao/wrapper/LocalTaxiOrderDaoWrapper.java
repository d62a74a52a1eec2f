/*
 * Asynchronous access to locally stored taxi orders keyed by integer id, with each method
 * returning a Bolts Task. In listing, shift is the row offset and limit is the page size. A null
 * user, or one with id 0, leaves results unfiltered by user.
 */
package me.evnts.android.storage.db.dao.wrapper;

import android.support.annotation.Nullable;

import bolts.Task;

import java.util.List;

import me.evnts.android.entity.UserEntity;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.storage.db.dao.DaoWrapper;

public interface LocalTaxiOrderDaoWrapper extends DaoWrapper<LocalTaxiOrderEntity, Integer> {

    Task<List<LocalTaxiOrderEntity>> listAsync(long shift, long limit, @Nullable UserEntity user);

    Task<LocalTaxiOrderEntity> fetchAsync(int id);

    Task<LocalTaxiOrderEntity> fetchByTransferNumberAsync(String transferNumber);

    Task<Integer> saveAsync(LocalTaxiOrderEntity entity);

    Task<Integer> updateAsync(LocalTaxiOrderEntity entity);

    Task<Integer> deleteAsync(int id);

    Task<Long> countPendingAsync(@Nullable UserEntity user);

    /**
     * Sets the local status and stamps the completion time in one update.
     */
    Task<Integer> updateLocalStatusAsync(int id, int status);

}
