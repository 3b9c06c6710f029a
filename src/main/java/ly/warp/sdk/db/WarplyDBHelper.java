/*
 * Stores queued requests and credentials in one SQLite file through a shared helper instance.
 * Callers add rows to one of three queues, read them oldest first by _id, and delete the ids they
 * sent. Each add returns the queue's new size. Token and credential rows are written in pairs and
 * read one name at a time. Every public method is synchronized on the helper, so calls from
 * different threads on the same instance take turns.
 */
package ly.warp.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The SDK's SQLite store: three request queues (analytics/context data, push events, push acks)
 * whose rows carry a microapp key, a JSON entity and a force flag; and the user's auth tokens and
 * client credentials, kept as key/value rows.
 */
public class WarplyDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "warply.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_REQUESTS = "requests";
    private static final String TABLE_PUSH_REQUESTS = "push_requests";
    private static final String TABLE_PUSH_ACK_REQUESTS = "push_ack_requests";
    private static final String TABLE_AUTH = "auth";
    private static final String TABLE_CLIENT = "client";

    private static final String KEY_ID = "_id";
    private static final String KEY_MICROAPP = "microapp";
    private static final String KEY_ENTITY = "entity";
    private static final String KEY_FORCE = "force";
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";

    /**
     * Replaced whenever a caller's application context is a different object from the one it was
     * built with.
     */
    private static WarplyDBHelper sInstance;
    private final Context mContext;

    /**
     * One helper per application context.
     */
    public static synchronized WarplyDBHelper getInstance(Context context) {
        // Keeping only the application context stops the static instance from holding on to an
        // activity that was passed in.
        Context appContext = context.getApplicationContext();
        // The contexts are compared by reference, so a new helper is made only for a different
        // context object.
        if (sInstance == null || sInstance.mContext != appContext) sInstance = new WarplyDBHelper(appContext);
        return sInstance;
    }

    private WarplyDBHelper(Context context) {
        // Passes no cursor factory. At version 1, onCreate runs only when the file is first
        // created, and onUpgrade stays unused until DB_VERSION is raised.
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[]{TABLE_REQUESTS, TABLE_PUSH_REQUESTS, TABLE_PUSH_ACK_REQUESTS}) {
            // The three queues share one schema. With AUTOINCREMENT, _id keeps growing and ids of
            // deleted rows are not reused, so ordering by _id gives insertion order.
            db.execSQL("CREATE TABLE " + table + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_MICROAPP + " TEXT NOT NULL, " + KEY_ENTITY + " TEXT NOT NULL, " + KEY_FORCE + " INTEGER NOT NULL)");
        }
        for (String table : new String[]{TABLE_AUTH, TABLE_CLIENT}) {
            // name is the primary key, so each name has at most one row. save relies on this to
            // replace an existing value.
            db.execSQL("CREATE TABLE " + table + " (" + KEY_NAME + " TEXT PRIMARY KEY, " + KEY_VALUE + " TEXT)");
        }
    }

    /**
     * Raising DB_VERSION without filling this in leaves existing tables and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    // --- request queues ---

    /**
     * @return the number of rows now in the analytics queue
     */
    public synchronized long addRequest(String microapp, String entity, boolean force) {
        return addTo(TABLE_REQUESTS, microapp, entity, force);
    }

    public synchronized long addPushRequest(String microapp, String entity, boolean force) {
        return addTo(TABLE_PUSH_REQUESTS, microapp, entity, force);
    }

    public synchronized long addPushAckRequest(String microapp, String entity, boolean force) {
        return addTo(TABLE_PUSH_ACK_REQUESTS, microapp, entity, force);
    }

    /**
     * The result of the insert is ignored and the rows are counted afterwards. For example, with
     * two rows queued, adding one returns 3. A null microapp or entity breaks NOT NULL, so insert
     * returns -1 and no row is added, but the count is still returned.
     */
    private long addTo(String table, String microapp, String entity, boolean force) {
        ContentValues values = new ContentValues();
        values.put(KEY_MICROAPP, microapp);
        values.put(KEY_ENTITY, entity);
        // SQLite has no boolean type. The stored 1 is what isForceRequestsExist matches.
        values.put(KEY_FORCE, force ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(table, null, values);
        return DatabaseUtils.queryNumEntries(db, table);
    }

    /**
     * Cursor over the columns microapp, entity and _id; the caller closes it.
     */
    public synchronized Cursor getAllRequests() {
        return getAll(TABLE_REQUESTS);
    }

    public synchronized Cursor getAllPushRequests() {
        return getAll(TABLE_PUSH_REQUESTS);
    }

    public synchronized Cursor getAllPushAckRequests() {
        return getAll(TABLE_PUSH_ACK_REQUESTS);
    }

    private Cursor getAll(String table) {
        // Rows are sorted by _id ascending, oldest first. The column indexes are 0 for _id, 1 for
        // microapp and 2 for entity; force is not selected.
        return getReadableDatabase().query(table, new String[]{KEY_ID, KEY_MICROAPP, KEY_ENTITY}, null, null, null, null, KEY_ID);
    }

    public synchronized long getRequestsInQueueCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_REQUESTS);
    }

    public synchronized long getPushRequestsInQueueCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_PUSH_REQUESTS);
    }

    public synchronized long getPushAckRequestsInQueueCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_PUSH_ACK_REQUESTS);
    }

    /**
     * @return true if a row of the analytics queue was added with force set
     */
    public synchronized boolean isForceRequestsExist() {
        // The argument is bound as the text "1". The INTEGER affinity of the column makes it
        // compare equal to the stored 1.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_REQUESTS, KEY_FORCE + " = ?", new String[]{"1"}) > 0;
    }

    public synchronized void deleteRequests(ArrayList<Long> ids) {
        deleteFrom(TABLE_REQUESTS, ids);
    }

    public synchronized void deletePushRequests(ArrayList<Long> ids) {
        deleteFrom(TABLE_PUSH_REQUESTS, ids);
    }

    public synchronized void deletePushAckRequests(ArrayList<Long> ids) {
        deleteFrom(TABLE_PUSH_ACK_REQUESTS, ids);
    }

    private void deleteFrom(String table, ArrayList<Long> ids) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the batch of deletes commit together. An empty list commits
        // nothing, and ids no longer in the table are skipped without error.
        db.beginTransaction();
        try {
            for (Long id : ids) db.delete(table, KEY_ID + " = ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            // If setTransactionSuccessful was not reached, for example because a delete threw,
            // every delete of the batch is rolled back.
            db.endTransaction();
        }
    }

    public synchronized void deleteAllRequests() {
        // Clears the whole queue, including rows added since the caller last read it.
        getWritableDatabase().delete(TABLE_REQUESTS, null, null);
    }

    public synchronized void deleteAllPushRequests() {
        getWritableDatabase().delete(TABLE_PUSH_REQUESTS, null, null);
    }

    public synchronized void deleteAllPushAckRequests() {
        getWritableDatabase().delete(TABLE_PUSH_ACK_REQUESTS, null, null);
    }

    // --- auth tokens and client credentials ---

    public synchronized void saveAuthAccess(String accessToken, String refreshToken) {
        // Both rows are written, and each replaces any earlier value. A null token is stored as a
        // null value, which getAuthValue returns just as it does for a missing row.
        save(TABLE_AUTH, "access_token", accessToken, "refresh_token", refreshToken);
    }

    public synchronized void saveClientAccess(String clientId, String clientSecret) {
        save(TABLE_CLIENT, "client_id", clientId, "client_secret", clientSecret);
    }

    /**
     * @param name "access_token" or "refresh_token"
     * @return the stored value, or null when none is stored
     */
    public synchronized String getAuthValue(String name) {
        return read(TABLE_AUTH, name);
    }

    /**
     * @param name "client_id" or "client_secret"
     * @return the stored value, or null when none is stored
     */
    public synchronized String getClientValue(String name) {
        return read(TABLE_CLIENT, name);
    }

    public synchronized void deleteAuth() {
        // Removes both tokens, so getAuthValue returns null afterwards.
        getWritableDatabase().delete(TABLE_AUTH, null, null);
    }

    public synchronized void deleteClient() {
        getWritableDatabase().delete(TABLE_CLIENT, null, null);
    }

    private void save(String table, String name1, String value1, String name2, String value2) {
        SQLiteDatabase db = getWritableDatabase();
        for (String[] pair : new String[][]{{name1, value1}, {name2, value2}}) {
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, pair[0]);
            values.put(KEY_VALUE, pair[1]);
            // CONFLICT_REPLACE deletes any row with the same name before inserting, so each name
            // keeps only its newest value.
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private String read(String table, String name) {
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{KEY_VALUE}, KEY_NAME + " = ?", new String[]{name}, null, null, null)) {
            // moveToFirst is false when no row has that name. try-with-resources closes the cursor
            // after the value has been read.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
