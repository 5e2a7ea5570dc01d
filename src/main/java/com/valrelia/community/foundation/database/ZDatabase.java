/*
 * Owns the app's SQLite database through a nested SQLiteOpenHelper. A fresh install gets the full
 * current schema from onCreate, while an existing database is brought forward by running the
 * PATCHES entries in order from its stored version up to DATABASE_VERSION. Callers bracket work
 * with open and close, which keep a shared count so the helper is closed only when the last opener
 * closes. rawQuery and execSQL run raw SQL on the connection from the latest open, so open must be
 * called first.
 */
package com.valrelia.community.foundation.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

@SuppressWarnings("deprecation")
public class ZDatabase
{
    public String listId;
    private SQLiteDatabase sqLiteDatabase;
    private DataBaseObject dbobject;
    /**
     * Number of open calls not yet matched by close; the helper is closed when it drops back to
     * zero.
     */
    private int openedConnections = 0;
    private static final String TAG = "ZDatabase";

    // Every change to the structure of database will bump this no
    // i.e. new tables or fields etc. should go inside a new Patch below
    private static final int DATABASE_VERSION = 6;

    /**
     * One schema step; the base apply does nothing, and each array entry overrides it.
     */
    private static class Patch {
        public void apply(SQLiteDatabase db) { }
    }

    /**
     * Entry i upgrades a database from version i to i+1, so the array must have an entry for every
     * index below DATABASE_VERSION. A new version needs a new entry at the end. onCreate must also
     * contain the change directly, since fresh installs never run patches.
     */
    private static final Patch PATCHES[] = {
        // index 0
        new Patch() { public void apply(SQLiteDatabase db) {
            //first version dont have to do anything
        } },

        // index 1
        new Patch() { public void apply(SQLiteDatabase db) {
            String sql =  "CREATE TABLE PageSizes ( docid TEXT NOT NULL ,pageno INTEGER NOT NULL ,pagewidth INTEGER NOT NULL ,pageheight INTEGER NOT NULL );";
            db.execSQL(sql);
        } },

        // index 2
        new Patch() { public void apply(SQLiteDatabase db) {
            // Existing reader rows get 1 in the new column through the default.
            String sql = "ALTER TABLE ReaderEntity ADD COLUMN enable INTEGER DEFAULT 1;";
            db.execSQL(sql);
        } },

        // index 3
        new Patch() { public void apply(SQLiteDatabase db) {
            String sql =  "CREATE TABLE DeviceEntity ( deviceid TEXT NOT NULL ,senttoserver INTEGER NOT NULL ,version INTEGER NOT NULL );";
            db.execSQL(sql);
        } },

        // index 4
        new Patch() { public void apply(SQLiteDatabase db) {
            String sql = "ALTER TABLE EventEntity ADD COLUMN info1 TEXT  NULL;";
            db.execSQL(sql);

            sql = "ALTER TABLE EventEntity ADD COLUMN info2 TEXT  NULL;";
            db.execSQL(sql);
            sql = "ALTER TABLE EventEntity ADD COLUMN info3 TEXT  NULL;";
            db.execSQL(sql);
            sql = "ALTER TABLE EventEntity ADD COLUMN info4 TEXT  NULL;";
            db.execSQL(sql);
            sql = "ALTER TABLE EventEntity ADD COLUMN info5 TEXT  NULL;";
            db.execSQL(sql);
        } },

        // index 5
        new Patch() { public void apply(SQLiteDatabase db) {
            String sql = "ALTER TABLE DocumentEntity ADD COLUMN weburl TEXT  NULL ;";
            db.execSQL(sql);
        } },
    };

    public ZDatabase(Context context)
    {
        dbobject = new DataBaseObject(context);
    }

    /**
     * Each call counts as one opener and must be matched by one close. getWritableDatabase creates
     * or upgrades the file on first use and returns the helper's cached database on later calls
     * while it stays open.
     */
    public void open() throws SQLException
    {
        openedConnections++;
        sqLiteDatabase = dbobject.getWritableDatabase();
    }

    /**
     * Only the close that brings the count to zero closes the helper, so one caller closing does
     * not cut off others still using the connection.
     */
    public void close()
    {
        openedConnections--;
        if (openedConnections == 0) {
            dbobject.close();
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static class DataBaseObject extends SQLiteOpenHelper
    {
        /**
         * Opens the file named by DBCONSTANTS.DATABASE_NAME at DATABASE_VERSION with the default
         * cursor factory.
         */
        public DataBaseObject(Context context)
        {

            super(context, DBCONSTANTS.DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper calls this only when the database has no schema yet. It writes the
         * latest table layout, which already includes every column the patches add. All statements
         * share one try, so if one fails, its SQL and stack trace are printed and the tables after
         * it are not created.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            String sql = "";
            try {
                sql =  "CREATE TABLE DeviceEntity ( deviceid TEXT NOT NULL ,senttoserver INTEGER NOT NULL ,version INTEGER NOT NULL );";
                db.execSQL(sql);
                sql = "CREATE TABLE ClientEntity ( clientid TEXT NOT NULL ,format TEXT NOT NULL ,name TEXT NOT NULL );";
                db.execSQL(sql);
                sql = "CREATE TABLE DocumentEntity ( averagerating TEXT NOT NULL ,contentheight TEXT NOT NULL ,contenttype TEXT NOT NULL ,contentwidth TEXT NOT NULL ,desc TEXT NOT NULL ,docId TEXT NOT NULL ,downloaded INTEGER NOT NULL ,isFavourite INTEGER NOT NULL ,isLocal INTEGER NOT NULL ,isshared TEXT NOT NULL ,lastviewedon TEXT NOT NULL ,metadata TEXT NOT NULL ,name TEXT NOT NULL ,originalidstr TEXT NOT NULL ,pagecount INTEGER NOT NULL ,ratingcount TEXT NOT NULL ,sharedon TEXT NOT NULL ,sharerid TEXT NOT NULL ,clientid TEXT NOT NULL ,clientname TEXT NOT NULL ,sharername TEXT NOT NULL, weburl TEXT NULL );";
                db.execSQL(sql);
                sql =  "CREATE TABLE DraftEntity ( endpoint TEXT NOT NULL ,requestxml TEXT NOT NULL );";
                db.execSQL(sql);
                sql =  "CREATE TABLE EventEntity ( clientId TEXT NOT NULL ,contentType TEXT NOT NULL ,documentId TEXT NOT NULL ,eventType TEXT NOT NULL ,info1 TEXT NULL ,info2 TEXT NULL ,info3 TEXT NULL ,info4 TEXT NULL ,info5 TEXT NULL ,locationId TEXT NOT NULL ,object1 TEXT NOT NULL ,object2 TEXT NOT NULL ,searchTags TEXT NOT NULL ,sharedTo TEXT NOT NULL ,shareType TEXT NOT NULL ,timeSpent TEXT NOT NULL ,timeStamp TEXT NOT NULL );";
                db.execSQL(sql);
                sql = "CREATE TABLE ReaderEntity ( email TEXT NOT NULL ,firstName TEXT NOT NULL ,lastName TEXT NOT NULL ,password TEXT NOT NULL ,phoneno TEXT NOT NULL ,readerId TEXT NOT NULL ,syncon3g INTEGER NOT NULL, enable INTEGER NOT NULL );";
                db.execSQL(sql);
                sql = "CREATE TABLE ReviewEntity ( date TEXT NOT NULL ,rating TEXT NOT NULL ,review TEXT NOT NULL ,reviewerid TEXT NOT NULL ,reviewername TEXT NOT NULL ,reviewid TEXT NOT NULL ,docid TEXT NOT NULL ,title TEXT NOT NULL );";
                db.execSQL(sql);
                sql =  "CREATE TABLE PageSizes ( docid TEXT NOT NULL ,pageno INTEGER NOT NULL ,pagewidth INTEGER NOT NULL ,pageheight INTEGER NOT NULL );";
                db.execSQL(sql);
            } catch(SQLiteException e) {
                System.out.println(sql);
                e.printStackTrace();
            } catch(SQLException e) {
                System.out.println(sql);
                e.printStackTrace();
            }
        }

        /**
         * Runs each patch from the stored version upward. For example, an upgrade from version 2
         * to 6 applies PATCHES[2], [3], [4] and [5] in that order, taking the schema through
         * versions 3 to 6.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            for (int i = oldVersion; i < newVersion; i++) {
                Log.d(TAG, "oldVersion:" + oldVersion + "newVersion:" + newVersion);
                PATCHES[i].apply(db);
            }
        }

    }

    /**
     * Needs a prior open, because the field is null until then. No bind arguments are passed, so
     * any values must already be in the SQL text.
     */
    public Cursor rawQuery(String sql)
    {
        return sqLiteDatabase.rawQuery(sql, null);
    }

    /**
     * Same precondition as rawQuery. The statement runs directly on the connection from the latest
     * open.
     */
    public void execSQL(String sql)
    {
        sqLiteDatabase.execSQL(sql);
    }
}
