/*
 * Owns the app's local SQLite database of three tables: the signed-in user's profile, remembered
 * email and password pairs, and notifications. Those pairs are looked up by substring for login
 * autocomplete, and notifications are kept one row per event with a sender and timestamp. Callers
 * get plain maps, lists or counts and never see a cursor. Any change of DATABASE_VERSION makes
 * onUpgrade drop every table and rebuild it empty.
 */
package keeper.app.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHandler extends SQLiteOpenHelper {

    // Database Version
	// IMPORTANT!!! Everytime you upgrade the tables, update version below.
    private static final int DATABASE_VERSION = 9;
    // Database Name
    private static final String DATABASE_NAME = "androidapi2103";
    // Login table name
    private static final String TABLE_LOGIN = "login";
    // Remember Login table name
    private static final String TABLE_SAVE_LOGIN = "save_login";
    // Notification table name
    private static final String TABLE_NOTIFICATION = "notification";

    public DatabaseHandler(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column order matters: getUserDetails reads these columns by position 0 to 9.
        String CREATE_LOGIN_TABLE = "CREATE TABLE " + TABLE_LOGIN + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, email TEXT UNIQUE, password TEXT, uid TEXT, msisdn TEXT, visible TEXT, web TEXT, bio TEXT,  created_at TEXT )";

        // The UNIQUE email lets rememberLoginDetails overwrite an existing entry instead of
        // duplicating it.
        String CREATE_SAVE_LOGIN_TABLE = "CREATE TABLE " + TABLE_SAVE_LOGIN + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT UNIQUE, password TEXT)";
        String CREATE_NOTIFICATION_TABLE = "CREATE TABLE " + TABLE_NOTIFICATION + " (" +
                "id INTEGER PRIMARY KEY, " +
                "sender TEXT NOT NULL, " +
                "date TEXT)";

        // Speeds up the per-sender count and delete queries.
        String CREATE_NOTIFICATION_IDX = "CREATE INDEX notification_idx ON " + TABLE_NOTIFICATION + " (sender)";

        db.execSQL(CREATE_LOGIN_TABLE);
        db.execSQL(CREATE_SAVE_LOGIN_TABLE);
        db.execSQL(CREATE_NOTIFICATION_TABLE);
        db.execSQL(CREATE_NOTIFICATION_IDX);
    }

    // Storing user details in database
    public void addUser(String name, String email, String password, String uid, String msisdn, String visible, String web, String bio, String created_at) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("email", email);
        values.put("password", password);
        values.put("uid", uid);
        values.put("msisdn", msisdn);
        values.put("visible", visible);
        values.put("web", web);
        values.put("bio", bio);
        values.put("created_at", created_at);

        // Inserting Row
        db.insert(TABLE_LOGIN, null, values);
        db.close(); // Closing database connection
    }

    // Getting user data from database
    public HashMap<String, String> getUserDetails() {

        HashMap<String, String> user = new HashMap<String, String>();
        String selectQuery = "SELECT  * FROM " + TABLE_LOGIN;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Only the first row is read; with an empty table the map comes back empty rather than
        // null.
        cursor.moveToFirst();

        if(cursor.getCount() > 0) {

            user.put("id", cursor.getString(0));
            user.put("name", cursor.getString(1));
            user.put("email", cursor.getString(2));
            user.put("password", cursor.getString(3));
            user.put("uid", cursor.getString(4));
            user.put("msisdn", cursor.getString(5));
            user.put("visible", cursor.getString(6));
            user.put("web", cursor.getString(7));
            user.put("bio", cursor.getString(8));
            user.put("created_at", cursor.getString(9));
        }

        cursor.close();
        db.close();

        return user;
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Tables are dropped rather than migrated, so every upgrade starts from empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SAVE_LOGIN);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);

        // Create tables again
        onCreate(db);
    }

    public void rememberLoginDetails(String email, String password){

        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("password", password);

        // Inserting Row
        getWritableDatabase().replace(TABLE_SAVE_LOGIN, null, values);
    }

    public void forgetLoginDetails(String email) {

        getWritableDatabase().delete(TABLE_SAVE_LOGIN, "email=?", new String[]{String.valueOf(email)});
    }

    public ArrayList<Login> getLoginDetails(String key) {

        ArrayList<Login> list = new ArrayList<Login>();

        // The key is wrapped in % on both sides, so it matches anywhere in the email. For example
        // "bo" finds both "bob@x" and "abo@y". A % or _ typed in the key acts as a wildcard too.
        String query = " SELECT email, password " +
                " FROM " + TABLE_SAVE_LOGIN
                + " WHERE email LIKE ? " ;

        query += " ORDER BY email";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        cursor = db.rawQuery(query, new String[]{"%" + key + "%"});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {

            do{

                list.add(new Login(cursor.getString(0), cursor.getString(1)));

            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * The column name is taken as given and only the value is bound. Rows whose uid matches are
     * updated, so an unknown uid changes nothing.
     */
    public void updateUser(String column, String value, String uid) {

        // Get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        String strFilter = "uid=?";
        ContentValues args = new ContentValues();
        args.put(column, value);

        db.update(TABLE_LOGIN, args, strFilter, new String[]{String.valueOf(uid)});
    }

    public void addNotification(String sender){

        SQLiteDatabase db = this.getWritableDatabase();
        // The id is null, so SQLite assigns the next rowid. datetime() stores the current UTC time
        // as "YYYY-MM-DD HH:MM:SS".
        db.execSQL("INSERT INTO " + TABLE_NOTIFICATION + " VALUES (null, ?, datetime())", new Object[]{String.valueOf(sender)});
        db.close();
    }

    // Getting Count
    public int getRowCount() {

        // Counts rows by fetching them all; any stored user makes this at least 1.
        String selectQuery = "SELECT  * FROM " + TABLE_LOGIN;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int rowCount = cursor.getCount();

        db.close();
        cursor.close();

        return rowCount;
    }

    public int getNotifCount(String sender) {

        // Uses notification_idx; returns 0 for a sender with no rows.
        String selectQuery = "SELECT id FROM " + TABLE_NOTIFICATION + " WHERE sender = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(sender)});
        int rowCount = cursor.getCount();

        db.close();
        cursor.close();

        return rowCount;
    }

    public int getAllNotifCount() {

        String selectQuery = "SELECT id FROM " + TABLE_NOTIFICATION;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int rowCount = cursor.getCount();

        db.close();
        cursor.close();

        return rowCount;
    }

    public boolean delNotif(String sender) {

        // Returns true only when at least one row for that sender was removed.
        return getReadableDatabase().delete(TABLE_NOTIFICATION, "sender=?", new String[]{String.valueOf(sender)}) > 0;
    }

    public boolean delAllNotif() {

        // Ids are assigned from 1 upward, so "id>0" matches every row. The result is false when
        // the table was already empty.
        return getReadableDatabase().delete(TABLE_NOTIFICATION, "id>0", null) > 0;
    }

    // Reset tables
	public void resetTables() {

        SQLiteDatabase db = this.getWritableDatabase();

		// Clears only the profile table; remembered logins and notifications survive.
		db.delete(TABLE_LOGIN, null, null);

        // Close database
        db.close();
	}
}
