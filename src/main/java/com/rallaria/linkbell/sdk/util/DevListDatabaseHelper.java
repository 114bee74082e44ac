package com.rallaria.linkbell.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved devices, one row each. Callers read the columns by index, in this order:
 * 1 devType, 2 devName, 3 uid, 4 userName, 5 password, 6 notification (1 subscribed), 7 lockId,
 * 8 reserve2 (event channel), 9 msgToken (push token), 10 reserve3, 11 productName, 12 modelName,
 * 13 pairedDevList (JSON of the station's devices), 14 subscriptionTime. The event messages that
 * push brings are kept beside them: _id, uid, time (UTC ms), eventId.
 */
public class DevListDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "devlist.db";
    private static final String TABLE = "devlist";
    private static final String MESSAGE_TABLE = "message";

    public DevListDatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, devType INTEGER, "
                + "devName TEXT, uid TEXT, userName TEXT, password TEXT, notification INTEGER, lockId TEXT, "
                + "reserve2 INTEGER, msgToken TEXT, reserve3 INTEGER, productName TEXT, modelName TEXT, "
                + "pairedDevList TEXT, subscriptionTime TEXT)");
        db.execSQL("CREATE TABLE " + MESSAGE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, "
                + "time INTEGER, eventId INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(String uid) {
        return getReadableDatabase().query(TABLE, null, "uid=?", new String[]{uid}, null, null, null);
    }

    /** Every row with all its columns, in the order the devices were added. */
    public Cursor loadAllName() {
        return getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
    }

    public long insert(ContentValues values) {
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public int update(ContentValues values, String uid) {
        return getWritableDatabase().update(TABLE, values, "uid=?", new String[]{uid});
    }

    public int delete(String uid) {
        return getWritableDatabase().delete(TABLE, "uid=?", new String[]{uid});
    }

    public long insertMessage(String uid, long time, int eventId) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("time", time);
        values.put("eventId", eventId);
        return getWritableDatabase().insert(MESSAGE_TABLE, null, values);
    }

    /** The messages of a device, or of all devices when uid is null, newest first. */
    public Cursor loadMessages(String uid) {
        return getReadableDatabase().query(MESSAGE_TABLE, null, uid == null ? null : "uid=?",
                uid == null ? null : new String[]{uid}, null, null, "time DESC");
    }

    public int deleteMessage(long id) {
        return getWritableDatabase().delete(MESSAGE_TABLE, "_id=?", new String[]{String.valueOf(id)});
    }

    public boolean hasDeviceExisted(String uid) {
        try (Cursor cursor = query(uid)) {
            return cursor.getCount() > 0;
        }
    }
}
