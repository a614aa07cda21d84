/*
 * Keeps payment orders in one SQLite table inside a file in the app-private databases directory.
 * The constructor resolves the file, builds the SQL strings and runs initTable once, and the
 * outcome becomes the ready flag. While ready is false, every query returns an empty array and
 * every write returns without touching the file. Each query or write opens its own handle through
 * openReadDb or openWriteDb, uses it and closes it, so no connection is held between calls. All
 * queries go through queryOrders, which appends a WHERE fragment and sorts by newest createAt
 * first.
 */
package cn.m4399.operate.recharge.order.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Stores orders in a local SQLite table. Expired items are removed when the table is
 * initialized.
 */
class OrderDatabase {
    /**
     * Set once. A null result from openDbFile aborts the constructor with SQLException, so this
     * field is never null afterwards.
     */
    private final File dbFile;
    private final String tableName;
    private final String selectSql;
    private final String orderSql;
    private final String insertSql;
    /**
     * Age limit in milliseconds used by initTable when pruning. Because it is an int, it can hold
     * at most Integer.MAX_VALUE, which is about 24.8 days.
     */
    private final int retentionMillis;
    /**
     * False when the table could not be opened for writing or initTable threw. It stays fixed for
     * the lifetime of the object and gates every read and write.
     */
    private final boolean ready;

    /**
     * Fair lock. It is held only while a handle is being opened and is released in a finally block
     * before the handle is returned, so work on the returned handle runs outside it.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    OrderDatabase(String dbName, String table, int retentionMillis) {
        dbFile = openDbFile(dbName);
        if (null == dbFile) {
            // Without a backing file the object cannot work, so construction fails here instead of
            // leaving ready false.
            throw new SQLException("Create database failed!");
        }
        tableName = table;
        this.retentionMillis = retentionMillis;
        // The placeholders are bound by position from toDbValues, so that array must follow the
        // column order of createTableSql. OR IGNORE means a row whose payId already exists is left
        // unchanged.
        insertSql = "INSERT OR IGNORE INTO " + table + " VALUES "
                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + table;
        // Appended after any WHERE fragment, so queryOrders always returns the newest createAt
        // first.
        orderSql = "ORDER BY createAt DESC";
        boolean result;
        try {
            // Create the table if it does not exist, or remove expired items.
            result = initTable();
        } catch (SQLException e) {
            // An initialization error is logged instead of thrown, so the object is still built
            // but with ready false.
            Logger.logErrorMessage("Init database error: " + e.getMessage());
            result = false;
        }
        ready = result;
    }

    private String createTableSql() {
        // This column order fixes the positional order used by insertSql. payId is the primary
        // key, which INSERT OR IGNORE and the payId-based update and delete rely on.
        return "CREATE TABLE " + tableName
                + " (userId VARCHAR(32), userName VARCHAR(64), serverId VARCHAR(8), "
                + "gameName VARCHAR, gameUnion VARCHAR(16), money INTEGER, "
                + "commodity VARCHAR, mark VARCHAR(32), passThrough VARCHAR, "
                + "supportExcess INTEGER, channelId VARCHAR(8), payable INTEGER, "
                + "payId VARCHAR(32) PRIMARY KEY, couponId VARCHAR, couponName VARCHAR, "
                + "couponAmount INTEGER, createAt VARCHAR(64), status INTEGER, "
                + "deliverState INTEGER)";
    }

    private File openDbFile(String dbName) {
        // getDir normally creates the private directory itself; the mkdirs check covers the case
        // where it still does not exist.
        File dir = AppContext.getContext().getDir("databases", Context.MODE_PRIVATE);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // An existing file is reused as is. Only a missing file is created empty, and a creation
        // failure or IOException yields null.
        File target = new File(dir.getAbsoluteFile() + File.separator + dbName);
        if (!target.exists()) {
            try {
                if (!target.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                Logger.logErrorMessage(e.getMessage());
                return null;
            }
        }
        return target;
    }

    private boolean initTable() throws SQLException {
        SQLiteDatabase db = openWriteDb();

        // A missing, closed or read-only handle means the table cannot be prepared, so the method
        // reports false without creating or pruning anything.
        if (null == db || !db.isOpen() || db.isReadOnly()) {
            return false;
        }
        // Looking up the name in sqlite_master shows whether the table exists; a positive count
        // leads to pruning and zero leads to creation.
        Cursor tables = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master "
                + "WHERE tbl_name = '" + tableName + "'", null);
        // Create the table if it doesn't exist.
        String createSql = createTableSql();
        if (null != tables) {
            // Example: with a retention of 300000 and a current time of 1000000, rows whose
            // createAt is below 700000 are deleted.
            if (tables.getCount() > 0) {
                // Remove expired items.
                int removed = db.delete(
                        tableName, "createAt<?",
                        new String[]{String.valueOf(
                                System.currentTimeMillis() - retentionMillis)});
                Logger.debugLog("Remove %s expired items", removed);
            } else {
                // Create the table.
                db.execSQL(createSql);
            }
            tables.close();
        } else {
            // A null cursor is handled like a missing table, so the table is created.
            db.execSQL(createSql);
        }
        // Always close the db quickly.
        db.close();

        // Reaching this line means the table was pruned or created. Exceptions from execSQL or
        // delete propagate to the constructor instead.
        return true;
    }

    /**
     * The mark is placed inside a double-quoted literal with each quote doubled, so a mark of a"b
     * becomes WHERE mark="a""b".
     */
    OrderDbModel[] queryByMark(String mark) {
        // Double quotes inside the value are escaped for the quoted literal.
        String condition = "WHERE mark=\"" + (mark == null ? null : mark.replace("\"", "\"\"")) + "\"";
        return queryOrders(condition);
    }

    OrderDbModel[] queryUndelivered() {
        // Selects rows whose status is 2 or 3. queryRetryable selects 2 or 0 instead, so status 2
        // appears in both sets.
        return queryOrders("WHERE (status=2 OR status=3)");
    }

    OrderDbModel[] queryAll() {
        // An empty condition leaves only the ORDER BY clause, so every row is returned.
        return queryOrders("");
    }

    OrderDbModel[] queryRetryable() {
        return queryOrders("WHERE (status=2 OR status=0)");
    }

    private SQLiteDatabase openWriteDb() {
        writeLock.lock();
        try {
            return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.logErrorMessage("Open database error: %s", e.getMessage());
            return null;
        } finally {
            writeLock.unlock();
        }
    }

    void insertOrder(OrderDbModel order) {
        // When ready is false no handle is opened at all. The combined check also returns when
        // opening failed or the handle is closed.
        SQLiteDatabase db = ready ? openWriteDb() : null;
        if (!ready || null == db || !db.isOpen()) {
            return;
        }
        db.beginTransaction();
        try {
            // A SQLException is caught below, so setTransactionSuccessful is skipped and
            // endTransaction rolls the insert back; the caller gets no signal of the failure.
            db.execSQL(insertSql, order.toDbValues());
            Logger.errorIfEnabled("Add a new OrderDbModel %s in %s: ", order, tableName);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    private SQLiteDatabase openReadDb() {
        readLock.lock();
        try {
            return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.logErrorMessage("Open database error: %s", e.getMessage());
            return null;
        } finally {
            readLock.unlock();
        }
    }

    private OrderDbModel[] queryOrders(String condition) {
        // Starts as an empty array so that every early return yields a non-null result.
        OrderDbModel[] result = new OrderDbModel[0];
        SQLiteDatabase db = ready ? openReadDb() : null;
        if (!ready || null == db || !db.isOpen()) {
            return result;
        }

        Cursor cursor = db.rawQuery(
                selectSql + " " + condition + " " + orderSql, null);
        Logger.debugLog("Query Model: %s", selectSql + " " + condition + " " + orderSql);
        if (null != cursor) {
            OrderDbModel order;
            // The array is sized from getCount before iterating, and the loop fills it in cursor
            // order, which is createAt descending.
            result = new OrderDbModel[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                order = OrderDbModel.fromCursor(cursor);
                result[i++] = order;
            }
            cursor.close();
        }
        db.close();
        return result;
    }

    void deleteOrder(String payId) {
        SQLiteDatabase db = ready ? openWriteDb() : null;
        if (!ready || null == db || !db.isOpen()) {
            return;
        }
        db.beginTransaction();
        try {
            Logger.logErrorMessage("Delete an OrderDbModel: " + payId);
            // Deleting a payId that has no row changes nothing and raises no error.
            db.delete(tableName, "payId=?", new String[]{payId});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    OrderDbModel[] queryByStatus(int status) {
        // The int status is concatenated directly; for example, status 2 gives WHERE status=2.
        return queryOrders("WHERE status=" + status);
    }

    void updateStatus(String payId, int status, int deliverState) {
        SQLiteDatabase db = ready ? openWriteDb() : null;
        if (!ready || null == db || !db.isOpen()) {
            return;
        }

        // Only status and deliverState are written, and only on the row with this payId. All other
        // columns keep their values, and an unknown payId updates nothing.
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("deliverState", deliverState);

        db.beginTransaction();
        try {
            Logger.debugLog("Update OrderDbModel in %s: %s, %s", tableName, payId, status);
            db.update(
                    tableName, values, "payId=?", new String[]{payId});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }
}
