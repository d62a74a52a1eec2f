/*
 * Wraps an Android Context so that database files are opened by absolute path, after their parent
 * directory has been created. This lets an SQLite helper open a database even when its directory
 * does not yet exist.
 */
package me.evnts.android.storage.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class DatabaseContext extends ContextWrapper {

    public DatabaseContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        // Resolves the default location for the name, then creates any missing parent directories
        // as a side effect so the later open can succeed.
        File databaseFile = super.getDatabasePath(name);
        File databaseDir = databaseFile.getParentFile();

        if (databaseDir != null && !databaseDir.exists()) {
            databaseDir.mkdirs();
        }

        return databaseFile;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Passing the absolute path makes the base context open exactly that file instead of
        // resolving the name again.
        String databasePath = getDatabasePath(name).getAbsolutePath();
        return super.openOrCreateDatabase(databasePath, mode, factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {
        String databasePath = getDatabasePath(name).getAbsolutePath();
        return super.openOrCreateDatabase(databasePath, mode, factory, errorHandler);
    }

}
