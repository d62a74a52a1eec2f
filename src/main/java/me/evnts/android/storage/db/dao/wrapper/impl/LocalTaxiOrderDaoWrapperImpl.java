/*
 * Runs local taxi order queries on the Bolts background executor through ORMLite. Callers get a
 * Task that completes with the rows, count or entity, or faults with the thrown exception.
 * Instances come from a DatabaseHelper, either passed in or obtained from OpenHelperManager, and
 * all methods share the single Dao in mDao. Filters use the column names user_id, local_status,
 * transfer_number, created_at, completed_at and id, which must match the entity's column mapping.
 */
package me.evnts.android.storage.db.dao.wrapper.impl;

import android.content.Context;
import android.support.annotation.Nullable;

import bolts.Task;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import me.evnts.android.entity.UserEntity;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.storage.db.DatabaseHelper;
import me.evnts.android.storage.db.dao.wrapper.LocalTaxiOrderDaoWrapper;

public class LocalTaxiOrderDaoWrapperImpl implements LocalTaxiOrderDaoWrapper {

    private Dao<LocalTaxiOrderEntity, Integer> mDao;

    public static LocalTaxiOrderDaoWrapper newInstance(DatabaseHelper helper) {
        try {
            // SQLException from building the Dao is rethrown unchecked, so a mapping problem fails
            // construction immediately.
            Dao<LocalTaxiOrderEntity, Integer> dao = helper.getDao(LocalTaxiOrderEntity.class);
            return new LocalTaxiOrderDaoWrapperImpl(dao);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static LocalTaxiOrderDaoWrapper newInstance(Context ctx) {
        // OpenHelperManager hands out a shared, reference-counted helper, so wrappers built from a
        // Context use that same helper.
        DatabaseHelper helper = OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        try {
            Dao<LocalTaxiOrderEntity, Integer> dao = helper.getDao(LocalTaxiOrderEntity.class);
            return new LocalTaxiOrderDaoWrapperImpl(dao);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public LocalTaxiOrderDaoWrapperImpl(Dao<LocalTaxiOrderEntity, Integer> dao) {
        mDao = dao;
    }

    @Override
    public Dao<LocalTaxiOrderEntity, Integer> getDao() {
        return mDao;
    }

    @Override
    public Task<List<LocalTaxiOrderEntity>> listAsync(final long shift, final long limit,
                                                      @Nullable final UserEntity user) {

        return Task.callInBackground(new Callable<List<LocalTaxiOrderEntity>>() {
            @Override
            public List<LocalTaxiOrderEntity> call() throws Exception {
                QueryBuilder<LocalTaxiOrderEntity, Integer> qb = mDao.queryBuilder();
                // A user id of 0 is treated like a missing user, so the query then lists orders of
                // every user.
                if (user != null && 0L != user.getId()) {
                    qb.where().eq("user_id", user.getId());
                }
                // false sorts created_at descending, so the newest orders come first. For example,
                // shift 20 with limit 10 returns the 21st to 30th newest rows, or fewer near the
                // end.
                return qb.orderBy(
                        "created_at", false
                ).offset(shift).limit(limit).query();
            }
        });
    }

    @Override
    public Task<LocalTaxiOrderEntity> fetchAsync(final int id) {
        return Task.callInBackground(new Callable<LocalTaxiOrderEntity>() {
            @Override
            public LocalTaxiOrderEntity call() throws Exception {
                // Completes with null when no row has this id.
                return mDao.queryForId(id);
            }
        });
    }

    @Override
    public Task<LocalTaxiOrderEntity> fetchByTransferNumberAsync(final String transferNumber) {
        return Task.callInBackground(new Callable<LocalTaxiOrderEntity>() {
            @Override
            public LocalTaxiOrderEntity call() throws Exception {
                QueryBuilder<LocalTaxiOrderEntity, Integer> qb = mDao.queryBuilder();
                qb.where().eq("transfer_number", transferNumber);

                // Returns the first matching row or null. If several orders share a transfer
                // number, no order clause fixes which one comes back.
                return qb.queryForFirst();
            }
        });
    }

    @Override
    public Task<Integer> saveAsync(final LocalTaxiOrderEntity entity) {
        return Task.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Completes with the count of inserted rows as reported by ORMLite's create.
                return mDao.create(entity);
            }
        });
    }

    @Override
    public Task<Integer> updateAsync(final LocalTaxiOrderEntity entity) {
        return Task.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Matches the row by the entity's id and completes with the number of rows
                // changed, which is 0 if none matched.
                return mDao.update(entity);
            }
        });
    }

    @Override
    public Task<Integer> deleteAsync(final int id) {
        return Task.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Completes with 0, not a fault, when the id does not exist.
                return mDao.deleteById(id);
            }
        });
    }

    @Override
    public Task<Long> countPendingAsync(@Nullable final UserEntity user) {
        return Task.callInBackground(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                QueryBuilder<LocalTaxiOrderEntity, Integer> qb = mDao.queryBuilder();
                qb.where().eq("local_status", LocalTaxiOrderEntity.LOCAL_STATUS_PENDING);

                // Each where() call starts a fresh condition, so only the clause built in this
                // branch applies. The count covers pending orders for this user, or pending orders
                // of all users when user is null or has id 0.
                if (user != null && 0L != user.getId()) {
                    qb.where().eq("local_status", LocalTaxiOrderEntity.LOCAL_STATUS_PENDING).and().eq(
                            "user_id", user.getId()
                    );
                } else {
                    qb.where().eq("local_status", LocalTaxiOrderEntity.LOCAL_STATUS_PENDING);
                }

                // countOf runs a COUNT over the built where clause and yields a long.
                return qb.countOf();
            }
        });
    }

    @Override
    public Task<Integer> updateLocalStatusAsync(final int id, final int localStatus) {
        return Task.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                UpdateBuilder<LocalTaxiOrderEntity, Integer> ub = mDao.updateBuilder();
                ub.updateColumnValue("local_status", localStatus);
                // completed_at is set to the current time whatever status is written.
                ub.updateColumnValue("completed_at", new Date());

                ub.where().eq("id", id);
                // Completes with the number of rows updated, which is 0 when no row has this id.
                return ub.update();
            }
        });
    }

}
