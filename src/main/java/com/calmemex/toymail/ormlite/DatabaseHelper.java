/*
 * OrmLiteSqliteOpenHelper for the database file toymail.db at schema version 1. Android calls
 * onCreate when the file is new and onUpgrade when the stored version is lower than this one.
 */
package com.calmemex.toymail.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calmemex.toymail.model.History;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's SQLite database; it holds the History table.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "toymail.db";
    /**
     * Raising this makes onUpgrade run on existing installs, and that deletes every History row.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, History.class);
        } catch (SQLException e) {
            // Rethrown unchecked because the open-helper callbacks cannot declare SQLException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // true ignores errors such as a missing table, so the rebuild still goes ahead.
            TableUtils.dropTable(connectionSource, History.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }
}
