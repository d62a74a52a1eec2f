/*
 * Gives callers the underlying ORMLite Dao for operations that the wrapper's own methods do not
 * cover.
 */
package me.evnts.android.storage.db.dao;

import com.j256.ormlite.dao.Dao;

public interface DaoWrapper<T, V> {

    Dao<T, V> getDao();

}
