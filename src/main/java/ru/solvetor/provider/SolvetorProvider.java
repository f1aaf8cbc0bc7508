/*
 * Stores search history rows in the SQLite table search_history of solvetor.db and exposes them
 * through the ContentProvider methods. The UriMatcher turns a URI into SEARCH_HISTORY for the
 * whole table or SEARCH_HISTORY_ID for one row by numeric id. Every method checks that code and
 * throws IllegalArgumentException for any other URI. The nested DatabaseHelper opens the database
 * on the first getReadableDatabase or getWritableDatabase call. Writes stamp times in whole
 * seconds and notify observers.
 */
package ru.solvetor.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import ru.solvetor.provider.SolvetorContract.SearchHistoryTable;

public class SolvetorProvider extends ContentProvider {
    /**
     * match returns NO_MATCH for any URI not registered in the constructor, and every method
     * rejects that result.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Maps each exposed column to itself. Set on the query builder, it limits which columns a
     * caller may request, and a null projection selects every column listed here.
     */
    private final HashMap<String, String> mProjectionMap;
    private static final int SEARCH_HISTORY = 1;
    private static final int SEARCH_HISTORY_ID = 2;
    private DatabaseHelper mDatabaseHelper;


    /**
     * Builds and versions the search_history schema. SQLiteOpenHelper calls onCreate when the
     * database file is new and onUpgrade when the stored version is lower than DATABASE_VERSION.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        public static final String DATABASE_NAME = "solvetor.db";
        public static final int DATABASE_VERSION = 1;
        private final static String TYPE_INTEGER = " INTEGER";
        private final static String TYPE_TEXT = " TEXT";
        /**
         * SQLite has no boolean or timestamp column type, so both are stored as INTEGER. The
         * timestamps written by insert and update are seconds since the epoch.
         */
        private final static String TYPE_BOOLEAN = " INTEGER";
        private final static String TYPE_TIMESTAMP = " INTEGER";
        private final static String COMMA_SEP = ",";
        /**
         * Each type constant starts with a space, so the concatenation reads like "query TEXT,".
         * _ID, declared INTEGER PRIMARY KEY, becomes the row id that db.insert returns.
         */
        private final static String SQL_CREATE_ENTRIES_SEARCH_HISTORY =
                "CREATE TABLE " + SearchHistoryTable.TABLE_NAME + " (" +
                        SearchHistoryTable._ID + " INTEGER PRIMARY KEY," +
                        SearchHistoryTable.COLUMN_NAME_QUERY + TYPE_TEXT + COMMA_SEP +
                        SearchHistoryTable.COLUMN_NAME_PRICE_FROM + TYPE_INTEGER + COMMA_SEP +
                        SearchHistoryTable.COLUMN_NAME_PRICE_TO + TYPE_INTEGER + COMMA_SEP +
                        SearchHistoryTable.COLUMN_NAME_FREE_SHIPPING + TYPE_BOOLEAN + COMMA_SEP +
                        SearchHistoryTable.COLUMN_NAME_IN_STOCK + TYPE_BOOLEAN + COMMA_SEP +
                        SearchHistoryTable.COLUMN_NAME_SORT_BY + TYPE_TEXT + COMMA_SEP +
                        SearchHistoryTable.COLUMN_NAME_COUNT_UPDATES + TYPE_INTEGER + COMMA_SEP +
                        SearchHistoryTable.COLUMN_NAME_CREATE_DATE + TYPE_TIMESTAMP + COMMA_SEP +
                        SearchHistoryTable.COLUMN_NAME_MODIFICATION_DATE + TYPE_TIMESTAMP +
                        ")";

        private final static String SQL_DELETE_ENTRIES_SEARCH_HISTORY =
                "DROP TABLE IF EXISTS " + SearchHistoryTable.TABLE_NAME;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES_SEARCH_HISTORY);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading discards the stored data and starts over

            db.execSQL(SQL_DELETE_ENTRIES_SEARCH_HISTORY);
            onCreate(db);
        }
    }

    /**
     * # in the second pattern matches only a numeric segment: search_history/7 maps to
     * SEARCH_HISTORY_ID and search_history maps to SEARCH_HISTORY.
     */
    public SolvetorProvider() {
        mUriMatcher.addURI(SolvetorContract.AUTHORITY, SearchHistoryTable.TABLE_NAME, SEARCH_HISTORY);
        mUriMatcher.addURI(SolvetorContract.AUTHORITY, SearchHistoryTable.TABLE_NAME + "/#", SEARCH_HISTORY_ID);

        mProjectionMap = new HashMap<String, String>();
        mProjectionMap.put(SearchHistoryTable._ID, SearchHistoryTable._ID);
        mProjectionMap.put(SearchHistoryTable.COLUMN_NAME_QUERY, SearchHistoryTable.COLUMN_NAME_QUERY);
        mProjectionMap.put(SearchHistoryTable.COLUMN_NAME_PRICE_FROM, SearchHistoryTable.COLUMN_NAME_PRICE_FROM);
        mProjectionMap.put(SearchHistoryTable.COLUMN_NAME_PRICE_TO, SearchHistoryTable.COLUMN_NAME_PRICE_TO);
        mProjectionMap.put(SearchHistoryTable.COLUMN_NAME_FREE_SHIPPING, SearchHistoryTable.COLUMN_NAME_FREE_SHIPPING);
        mProjectionMap.put(SearchHistoryTable.COLUMN_NAME_IN_STOCK, SearchHistoryTable.COLUMN_NAME_IN_STOCK);
        mProjectionMap.put(SearchHistoryTable.COLUMN_NAME_SORT_BY, SearchHistoryTable.COLUMN_NAME_SORT_BY);
        mProjectionMap.put(SearchHistoryTable.COLUMN_NAME_COUNT_UPDATES, SearchHistoryTable.COLUMN_NAME_COUNT_UPDATES);
        mProjectionMap.put(SearchHistoryTable.COLUMN_NAME_CREATE_DATE, SearchHistoryTable.COLUMN_NAME_CREATE_DATE);
        mProjectionMap.put(SearchHistoryTable.COLUMN_NAME_MODIFICATION_DATE, SearchHistoryTable.COLUMN_NAME_MODIFICATION_DATE);
    }


    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; creating or opening the database is left to
        // the first query or write.
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(SearchHistoryTable.TABLE_NAME);

        switch (mUriMatcher.match(uri)) {
            case SEARCH_HISTORY:
                qb.setProjectionMap(mProjectionMap);
                break;

            // Example: search_history/7 with selection "query LIKE ?" and args ["tv%"] filters on
            // _id=? together with the caller's selection, using args ["7", "tv%"].
            case SEARCH_HISTORY_ID:
                qb.setProjectionMap(mProjectionMap);
                qb.appendWhere(SearchHistoryTable._ID + "=?");
                // The id is passed as a bound argument, not concatenated into the SQL. It comes
                // first because the appendWhere clause comes before the caller's selection.
                selectionArgs = appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // An empty or null sortOrder falls back to the most often updated entries first, then the
        // most recently modified.
        String s = sortOrder;
        if (TextUtils.isEmpty(sortOrder)) {
            s = SearchHistoryTable.DEFAULT_SORT_ORDER;
        }

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The where clause
                selectionArgs, // The values for the where clause
                null,          // don't group the rows
                null,          // don't filter by row groups
                s              // The sort order
        );
        // Registers the cursor on this URI, so notifyChange calls for it reach the cursor's
        // observers, such as those that delete and update send with the same URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String s;
        switch (mUriMatcher.match(uri)) {
            case SEARCH_HISTORY:
                s = SearchHistoryTable.CONTENT_TYPE;
                break;
            case SEARCH_HISTORY_ID:
                s = SearchHistoryTable.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return s;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Inserts only go to the table URI; an id URI is rejected because the database assigns the
        // id.
        if (mUriMatcher.match(uri) != SEARCH_HISTORY) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        // Copies the caller's values, so the timestamps and counter put below don't change the
        // caller's object. A null input starts from an empty set.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Whole seconds since the epoch; for example, 12345 ms gives 12.
        Long now = System.currentTimeMillis() / 1000;
        // These three puts overwrite any caller-supplied created, modified and count_updates, so
        // each new entry starts with count 0 and equal timestamps. They also keep values
        // non-empty, so the null nullColumnHack is never needed.
        values.put(SearchHistoryTable.COLUMN_NAME_CREATE_DATE, now);
        values.put(SearchHistoryTable.COLUMN_NAME_MODIFICATION_DATE, now);
        values.put(SearchHistoryTable.COLUMN_NAME_COUNT_UPDATES, 0);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // db.insert returns -1 when the row can't be written; the check below turns that into an
        // SQLException.
        long rowId = db.insert(SearchHistoryTable.TABLE_NAME, null, values);

        // If the insert succeeded, the row ID exists.
        if (rowId > 0) {
            // Creates a URI with the entry ID pattern and the new row ID appended to it.
            Uri entryUri = ContentUris.withAppendedId(SearchHistoryTable.CONTENT_ID_URI_BASE, rowId);

            // Notifies observers registered against this provider that the data changed.
            getContext().getContentResolver().notifyChange(entryUri, null);
            return entryUri;
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        String finalWhere;

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        int count;

        // On the table URI, the caller's where clause and args go straight to delete, and a null
        // where removes every row.
        switch (mUriMatcher.match(uri)) {
            case SEARCH_HISTORY:
                count = db.delete(SearchHistoryTable.TABLE_NAME, where, whereArgs);
                break;

            case SEARCH_HISTORY_ID:
                // parseId reads the last path segment, which # has already required to be numeric,
                // as a long. The id goes into the SQL text, so whereArgs bind only the caller's
                // placeholders: search_history/7 with where "query = ?" becomes (_id = 7) AND
                // (query = ?).
                finalWhere = SearchHistoryTable._ID +
                        " = " + ContentUris.parseId(uri);
                finalWhere = concatenateWhere(finalWhere, where);
                count = db.delete(SearchHistoryTable.TABLE_NAME, finalWhere, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the URI as given are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        String finalWhere;

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        int count;

        Long now = System.currentTimeMillis() / 1000;

        switch (mUriMatcher.match(uri)) {
            case SEARCH_HISTORY:
                // Only modified is stamped, and it is put into the caller's own ContentValues.
                // count_updates and the other columns change only as the caller's values set them.
                values.put(SearchHistoryTable.COLUMN_NAME_MODIFICATION_DATE, now);
                count = db.update(
                        SearchHistoryTable.TABLE_NAME,
                        values,
                        where,
                        whereArgs
                );
                break;

            case SEARCH_HISTORY_ID:
                values.put(SearchHistoryTable.COLUMN_NAME_MODIFICATION_DATE, now);
                // Same id filter as in delete: the id becomes literal SQL, and the caller's where,
                // if any, is ANDed after it.
                finalWhere = SearchHistoryTable._ID +
                        " = " + ContentUris.parseId(uri);
                finalWhere = concatenateWhere(finalWhere, where);
                count = db.update(
                        SearchHistoryTable.TABLE_NAME,
                        values,
                        finalWhere,
                        whereArgs
                );
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Returns newValues unchanged when there are no original args, and the original args when
     * there are no new ones. Otherwise the original args come first, for example [a] plus [5]
     * gives [a, 5].
     */
    private static String[] appendSelectionArgs(String[] originalValues, String[] newValues) {
        // An empty original array counts as none, so [] plus null returns null and the query runs
        // without bound args.
        if (originalValues == null || originalValues.length == 0) {
            return newValues;
        }
        if (newValues == null) {
            return originalValues;
        }

        String[] result = new String[originalValues.length + newValues.length];
        System.arraycopy(originalValues, 0, result, 0, originalValues.length);
        System.arraycopy(newValues, 0, result, originalValues.length, newValues.length);
        return result;
    }

    /**
     * ANDs two where clauses, returning the other unchanged when either is null or empty. The
     * parentheses keep an OR inside either clause from spreading: "_id = 7" and "a = 1 OR b = 2"
     * give (_id = 7) AND (a = 1 OR b = 2).
     */
    private static String concatenateWhere(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        } else if (TextUtils.isEmpty(b)) {
            return a;
        }

        return "(" + a + ") AND (" + b + ")";
    }
}
