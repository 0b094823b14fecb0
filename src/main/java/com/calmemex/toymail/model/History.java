/*
 * Maps the ORMLite table "history", with a generated integer id plus the username; the no-argument
 * constructor lets ORMLite build rows itself.
 */
package com.calmemex.toymail.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user who still owes the first-time toy setup (SessionController, HistoryDaoHelper).
 */
@DatabaseTable(tableName = "history")
public class History {

    /**
     * Assigned by the database when the row is created; objects built with the public constructor
     * hold 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "username")
    private String username;

    History() {
        // for ORMLite
    }

    public History(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
