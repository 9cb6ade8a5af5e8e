package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the phone's contacts provider, which belongs to the device and which Robolectric
 * lacks. Registered by the start command and the tests (never by the app) for the authorities
 * "com.android.contacts" (ContactsContract) and "contacts" (the legacy Contacts API):
 * {@code Robolectric.buildContentProvider(contacts.ContactsProvider.class).create("com.android.contacts;contacts")}.
 * It keeps contacts, raw contacts and data rows in SQLite and answers the queries, inserts,
 * updates and deletes that ContactsFragment, ContactDetails, AddEditContact, CommonGui and Call
 * make, with the ContactsContract column names they read (data1.. data5, mimetype, contact_id,
 * raw_contact_id, display_name, starred). One contact per raw contact; its display name is the
 * name row's data1, else its first phone number, as on a device.
 */
public class ContactsProvider extends ContentProvider {

    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final int CONTACTS = 1, CONTACT = 2, RAW_CONTACTS = 3, RAW_CONTACT = 4, RAW_CONTACT_DATA = 5,
            DATA = 6, DATA_ID = 7, PHONES = 8, PHONE_ID = 9, LEGACY_PHONE = 10, LEGACY_PERSON = 11;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI("com.android.contacts", "contacts", CONTACTS);
        matcher.addURI("com.android.contacts", "contacts/#", CONTACT);
        matcher.addURI("com.android.contacts", "raw_contacts", RAW_CONTACTS);
        matcher.addURI("com.android.contacts", "raw_contacts/#", RAW_CONTACT);
        matcher.addURI("com.android.contacts", "raw_contacts/#/data", RAW_CONTACT_DATA);
        matcher.addURI("com.android.contacts", "data", DATA);
        matcher.addURI("com.android.contacts", "data/phones", PHONES);
        matcher.addURI("com.android.contacts", "data/phones/#", PHONE_ID);
        matcher.addURI("com.android.contacts", "data/#", DATA_ID);
        matcher.addURI("contacts", "phones/#", LEGACY_PHONE);
        matcher.addURI("contacts", "people/#", LEGACY_PERSON);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, data1, data2, data3, data4, data5)");
                db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.starred AS starred, COALESCE("
                        + "(SELECT d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id AND d.mimetype = '" + NAME + "' ORDER BY d._id LIMIT 1),"
                        + "(SELECT d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id AND d.mimetype = '" + PHONE + "' ORDER BY d._id LIMIT 1)) AS display_name FROM contacts c");
                db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id, d.mimetype AS mimetype,"
                        + " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data5 AS data5, c.display_name AS display_name, c.starred AS starred"
                        + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN view_contacts c ON c._id = r.contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String[] where;
        switch (matcher.match(uri)) {
        case CONTACTS: table = "view_contacts"; where = new String[0]; break;
        case CONTACT: table = "view_contacts"; where = byId(uri); break;
        case RAW_CONTACTS: table = "raw_contacts"; where = new String[0]; break;
        case RAW_CONTACT: table = "raw_contacts"; where = byId(uri); break;
        case DATA: table = "view_data"; where = new String[0]; break;
        case DATA_ID: table = "view_data"; where = byId(uri); break;
        case PHONES: table = "view_data"; where = new String[] { "mimetype = ?", PHONE }; break;
        case PHONE_ID: table = "view_data"; where = phoneById(uri); break;
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return helper.getReadableDatabase().query(table, projection, clause(where, selection), args(where, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        switch (matcher.match(uri)) {
        case RAW_CONTACTS:
            ContentValues contact = new ContentValues();
            contact.put("starred", 0);
            row.put("contact_id", db.insertOrThrow("contacts", null, contact));
            return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", null, row));
        case RAW_CONTACT_DATA:
            row.put("raw_contact_id", Long.parseLong(uri.getPathSegments().get(1)));
        case DATA:
            return ContentUris.withAppendedId(Uri.parse("content://com.android.contacts/data"), db.insertOrThrow("data", null, row));
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] where;
        switch (matcher.match(uri)) {
        case CONTACTS: return db.update("contacts", values, selection, selectionArgs);
        case CONTACT: where = byId(uri); return db.update("contacts", values, clause(where, selection), args(where, selectionArgs));
        case PHONE_ID: case DATA_ID: where = byId(uri); return db.update("data", values, clause(where, selection), args(where, selectionArgs));
        case DATA: return db.update("data", values, "_id IN (SELECT _id FROM view_data" + (selection == null ? "" : " WHERE " + selection) + ")", selectionArgs);
        case LEGACY_PHONE: {
            ContentValues row = new ContentValues();
            if (values.containsKey("number")) row.put("data1", values.getAsString("number"));
            if (values.containsKey("type")) row.put("data2", values.getAsInteger("type"));
            where = phoneById(uri);
            return db.update("data", row, clause(where, selection), args(where, selectionArgs));
        }
        case LEGACY_PERSON: {
            int count = 0;
            where = byId(uri);
            if (values.containsKey("starred")) {
                ContentValues row = new ContentValues();
                row.put("starred", values.getAsInteger("starred"));
                count = db.update("contacts", row, clause(where, selection), args(where, selectionArgs));
            }
            if (values.containsKey("name")) {
                ContentValues row = new ContentValues();
                row.put("data1", values.getAsString("name"));
                where = new String[] { "mimetype = ? AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN (SELECT _id FROM contacts WHERE _id = ?"
                        + (selection == null || selection.length() == 0 ? "" : " AND (" + selection + ")") + "))", NAME, id(uri) };
                count = Math.max(count, db.update("data", row, where[0], args(where, selectionArgs)));
            }
            return count;
        }
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] where;
        switch (matcher.match(uri)) {
        case CONTACT: {
            String[] id = { id(uri) };
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", id);
            db.delete("raw_contacts", "contact_id = ?", id);
            return db.delete("contacts", "_id = ?", id);
        }
        case DATA_ID: where = byId(uri); return db.delete("data", clause(where, selection), args(where, selectionArgs));
        case LEGACY_PHONE: where = phoneById(uri); return db.delete("data", clause(where, selection), args(where, selectionArgs));
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String id(Uri uri) {
        return Long.toString(ContentUris.parseId(uri));
    }

    /** A clause and its values: {clause, value...}. */
    private static String[] byId(Uri uri) {
        return new String[] { "_id = ?", id(uri) };
    }

    /** The data row of the URI's id, when it is a phone number. */
    private static String[] phoneById(Uri uri) {
        return new String[] { "_id = ? AND mimetype = ?", id(uri), PHONE };
    }

    /** The URI's own clause (first of where) and the caller's selection, both in force. */
    private static String clause(String[] where, String selection) {
        if (where.length == 0) return selection;
        return selection == null || selection.length() == 0 ? where[0] : where[0] + " AND (" + selection + ")";
    }

    /** The URI's values first, then the caller's, in the order of their placeholders. */
    private static String[] args(String[] where, String[] selectionArgs) {
        int own = Math.max(where.length - 1, 0), more = selectionArgs == null ? 0 : selectionArgs.length;
        if (own + more == 0) return null;
        String[] all = new String[own + more];
        for (int i = 0; i < own; i++) all[i] = where[i + 1];
        for (int i = 0; i < more; i++) all[own + i] = selectionArgs[i];
        return all;
    }
}
