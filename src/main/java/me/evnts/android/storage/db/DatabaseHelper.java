/*
 * ORMLite open helper for the local database that holds LocalTaxiOrderEntity rows. It is built on
 * DatabaseContext, so the database directory exists before the file is opened.
 */
package me.evnts.android.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "mint_local.db";

    public static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context ctx) {
        super(new DatabaseContext(ctx), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // IfNotExists keeps a repeated create from failing on an existing table. SQLException
            // is rethrown unchecked because the overridden callback cannot declare it.
            TableUtils.createTableIfNotExists(connectionSource, LocalTaxiOrderEntity.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {

        try {
            // A version change only empties the taxi order table and leaves its schema as it is,
            // so raising DATABASE_VERSION discards stored orders.
            TableUtils.clearTable(getConnectionSource(), LocalTaxiOrderEntity.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

}
