/*
 * Opens SQLite databases through one cached SQLiteOpenHelper per file name, and runs table
 * creation, row queries, insert-or-replace and deletes on them. Every public method goes through
 * getDatabase, which builds the helper on first use with the context of WarriorGame's bound
 * activity, so that activity must be bound before the first call. The helper is fixed at version 1
 * with empty onCreate and onUpgrade, so a table exists only after createDataTable has run for it.
 */
package com.talviria.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talviria.core.WarriorGame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite storage of the SDK, one database file per name, opened on the bound activity's context.
 * Values always go in as parameters.
 */
public class WarriorSQLiteTools {
    private static final String TAG = "WarriorSQLiteTools";
    private static WarriorSQLiteTools m_Inst = null;

    /**
     * Keyed by database file name. Each helper, and the context it was built with, is kept for the
     * life of this singleton.
     */
    private final Map<String, SQLiteOpenHelper> m_Helpers = new HashMap<String, SQLiteOpenHelper>();

    public static WarriorSQLiteTools getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorSQLiteTools();
        }
        return m_Inst;
    }

    private SQLiteDatabase getDatabase(String dbName) {
        SQLiteOpenHelper helper = m_Helpers.get(dbName);
        if (helper == null) {
            Context context = WarriorGame.getInstance().GetBindActivity();
            helper = new SQLiteOpenHelper(context, dbName, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            m_Helpers.put(dbName, helper);
        }
        // SQLiteOpenHelper keeps the database it opened, so later calls reuse it instead of
        // reopening the file.
        return helper.getWritableDatabase();
    }

    /**
     * Creates the table if it does not exist; fields maps each column to its SQL type, and the
     * column "id" is the primary key.
     */
    public void createDataTable(String dbName, String table, Map<String, String> fields) {
        // The table name, column names and types are joined into the SQL text as given. For
        // example, fields {id=TEXT, score=INTEGER} on table t gives CREATE TABLE IF NOT EXISTS t
        // (id TEXT PRIMARY KEY, score INTEGER), with the columns in the map's iteration order.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
        boolean first = true;
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(field.getKey()).append(" ").append(field.getValue());
            if (field.getKey().equals("id")) {
                sql.append(" PRIMARY KEY");
            }
        }
        sql.append(")");
        getDatabase(dbName).execSQL(sql.toString());
    }

    /**
     * Each row as a map of column to value; null when the query fails.
     */
    public List<Map<String, String>> queryData(String dbName, String table, String[] columns, String selection, String[] selectionArgs,
                                               String groupBy, String having, String orderBy, String limit) {
        // getDatabase runs inside the resource clause, so a failure to open is caught as well, and
        // the cursor is closed on every path.
        try (Cursor cursor = getDatabase(dbName).query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)) {
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every value is read as text, so numbers come back as strings and SQL NULL
                    // comes back as null. A query that matches no row gives an empty list, not
                    // null.
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (Exception e) {
            Log.e(TAG, "queryData " + e.getMessage());
            return null;
        }
    }

    /**
     * Inserts the row, or replaces the one with the same primary key.
     */
    public void replaceData(String dbName, String table, Map<String, String> data) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        // replace returns -1 when the row could not be written; that result is not passed on.
        getDatabase(dbName).replace(table, null, values);
    }

    public void deleteData(String dbName, String table, String whereClause, String[] whereArgs) {
        // A null whereClause deletes every row of the table.
        getDatabase(dbName).delete(table, whereClause, whereArgs);
    }
}
