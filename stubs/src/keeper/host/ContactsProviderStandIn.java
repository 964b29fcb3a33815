// Stand-in of the phone's contacts provider (ContactsContract.AUTHORITY) for local runs and tests
// under Robolectric, which has none. It serves only what the app calls: queries on Contacts,
// RawContacts, Phone and Email, inserts into RawContacts and Data (also through applyBatch) and
// deletes through a contact's lookup URI. Register it with
// Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY).
package keeper.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Unlike the real contacts provider, this stub never joins raw contacts into shared contacts, has
 * no columns beyond those created in onCreate, and uses each contact's id as text for its lookup
 * key instead of an opaque key.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_LOOKUP = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int DATA = 4;
    private static final int PHONES = 5;
    private static final int EMAILS = 6;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        // Only a lookup URI that carries the key alone matches here; the real provider also
        // accepts one with the contact id appended.
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        matcher.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // In memory: every provider instance (one per test) starts with an empty phone book.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " has_phone_number INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT)");
        // The lookup key of a contact is its id as text.
        db.execSQL("CREATE VIEW view_contacts AS SELECT _id, CAST(_id AS TEXT) AS lookup, display_name,"
                + " has_phone_number FROM contacts");
        db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, data.raw_contact_id AS raw_contact_id,"
                + " raw_contacts.contact_id AS contact_id, data.mimetype AS mimetype, data.data1 AS data1,"
                + " data.data2 AS data2, contacts.display_name AS display_name,"
                + " CAST(contacts._id AS TEXT) AS lookup"
                + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                + " JOIN contacts ON raw_contacts.contact_id = contacts._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (matcher.match(uri)) {
            case CONTACTS:
                return db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return queryData(Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case EMAILS:
                return queryData(Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private Cursor queryData(String mimetype, String[] projection, String selection, String[] selectionArgs,
                             String sortOrder) {
        String where = "mimetype = ?";
        if (selection != null) {
            where += " AND (" + selection + ")";
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = mimetype;
        for (int i = 0; i < count; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return db.query("view_data", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (matcher.match(uri)) {
            case RAW_CONTACTS: {
                // A new raw contact makes a new contact of its own.
                ContentValues contact = new ContentValues();
                contact.putNull("display_name");
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", db.insert("contacts", null, contact));
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
                        db.insert("raw_contacts", null, raw));
            }
            case DATA: {
                long id = db.insert("data", null, values);
                String[] args = new String[]{values.getAsString(ContactsContract.Data.RAW_CONTACT_ID)};
                String mimetype = values.getAsString(ContactsContract.Data.MIMETYPE);
                String contact = "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)";
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    ContentValues name = new ContentValues();
                    // The display name comes only from DISPLAY_NAME; the real provider also builds
                    // it from the given and family names.
                    name.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
                    db.update("contacts", name, contact, args);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    ContentValues hasPhone = new ContentValues();
                    hasPhone.put("has_phone_number", 1);
                    db.update("contacts", hasPhone, contact, args);
                }
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != CONTACT_LOOKUP) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The contact goes with its raw contacts and their data rows.
        String[] args = new String[]{uri.getPathSegments().get(2)};
        db.beginTransaction();
        try {
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", args);
            db.delete("raw_contacts", "contact_id = ?", args);
            int count = db.delete("contacts", "_id = ?", args);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The real provider supports updates; this stub always throws.
        throw new UnsupportedOperationException("The app updates no contacts");
    }

    @Override
    public String getType(Uri uri) {
        // The real provider returns MIME types here; this stub returns null.
        return null;
    }
}
