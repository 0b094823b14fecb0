/*
 * Static helpers that store, look up and delete History rows by username through ORMLite. Each
 * call builds its own DatabaseHelper, gets its connection source and DAO, does one operation and
 * closes the source in finally through close. SQLExceptions are printed and swallowed, so callers
 * get no error signal beyond userExists returning false.
 */
package com.calmemex.toymail.ormlite;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.calmemex.toymail.model.History;

import java.sql.SQLException;

public class HistoryDaoHelper {

    public static void create(History pHistory, Context context) {
        ConnectionSource connectionSource = null;
        try {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            connectionSource = databaseHelper.getConnectionSource();
            Dao<History, Integer> historyDAO = databaseHelper.getDao(History.class);
            // Inserts when no row has this entity's id, and otherwise updates that row.
            historyDAO.createOrUpdate(pHistory);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close(connectionSource);
        }
    }

    public static boolean userExists(String username, Context context) {
        ConnectionSource connectionSource = null;
        try {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            connectionSource = databaseHelper.getConnectionSource();
            Dao<History, Integer> historyDAO = databaseHelper.getDao(History.class);

            Where<History, Integer> where = historyDAO.queryBuilder().where();
            where.eq("username", username);

            // Only the first row matching the username is read; the equals check repeats the query
            // condition in Java.
            History history = where.queryForFirst();

            return (history != null && history.getUsername().equals(username));
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close(connectionSource);
        }

        return false;
    }

    public static void removeUserFromHistory(String username, Context context) {
        ConnectionSource connectionSource = null;
        try {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            connectionSource = databaseHelper.getConnectionSource();
            Dao<History, Integer> historyDAO = databaseHelper.getDao(History.class);
            DeleteBuilder<History, Integer> deleteBuilder = historyDAO.deleteBuilder();
            // Deletes every row with this username, not just the first.
            deleteBuilder.where().eq("username", username);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close(connectionSource);
        }
    }

    /**
     * The source is null when a failure came before one was obtained; a failing close is printed
     * and ignored.
     */
    private static void close(ConnectionSource connectionSource) {
        if (connectionSource != null) {
            try {
                connectionSource.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
