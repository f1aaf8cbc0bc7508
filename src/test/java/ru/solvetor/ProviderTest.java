/*
 * Checks the search history content provider through ContentResolver: inserts, queries of one
 * entry, updates, deletes and ordering, plus the IllegalArgumentException raised for URIs it does
 * not match. Entry URIs come from insert or are built from CONTENT_ID_URI_BASE and an id.
 */
package ru.solvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.solvetor.provider.SolvetorContract.SearchHistoryTable;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private final ContentResolver resolver = App.context().getContentResolver();

    /**
     * Builds the row values; count_updates is given to show which values the provider keeps.
     */
    private static ContentValues values(String query, int countUpdates) {
        ContentValues values = new ContentValues();
        values.put("query", query);
        values.put("count_updates", countUpdates);
        return values;
    }

    /**
     * Queries the whole table with the provider's default order.
     */
    private Cursor all() {
        return resolver.query(SearchHistoryTable.CONTENT_URI, null, null, null, null);
    }

    @Test
    public void insertUpdateAndDeleteSearchHistory() {
        Uri phone = resolver.insert(SearchHistoryTable.CONTENT_URI, values("phone", 7));
        Uri lamp = resolver.insert(SearchHistoryTable.CONTENT_URI, values("lamp", 0));
        Cursor cursor = resolver.query(phone, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("phone", cursor.getString(cursor.getColumnIndex("query")));
        // An insert always starts the count at 0.
        assertEquals(0, cursor.getInt(cursor.getColumnIndex("count_updates")));
        // The provider fills created itself, so it must be positive.
        assertTrue(cursor.getLong(cursor.getColumnIndex("created")) > 0);
        // The entry's own selection binds after its id.
        assertEquals(1, resolver.query(phone, null, "query=?", new String[]{"phone"}, null).getCount());
        // The same entry with query=lamp matches nothing, so both the id and the selection must
        // hold.
        assertEquals(0, resolver.query(phone, null, "query=?", new String[]{"lamp"}, null).getCount());

        // Update through the entry URI reports one changed row, and here the count of 3 is kept.
        assertEquals(1, resolver.update(lamp, values("lamp", 3), null, null));
        cursor = all();
        // Most updated first.
        assertTrue(cursor.moveToFirst());
        assertEquals("lamp", cursor.getString(cursor.getColumnIndex("query")));
        assertEquals(3, cursor.getInt(cursor.getColumnIndex("count_updates")));

        // Deleting by an id URI built from the parsed id removes only lamp, leaving phone.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(SearchHistoryTable.CONTENT_ID_URI_BASE, ContentUris.parseId(lamp)), null, null));
        assertEquals(1, all().getCount());
        // A delete on the table URI with no selection removes the remaining row and reports 1.
        assertEquals(1, resolver.delete(SearchHistoryTable.CONTENT_URI, null, null));
        assertEquals(0, all().getCount());
    }

    @Test
    public void unknownUrisAreRefused() {
        // One path the provider doesn't know and one entry path with a non-numeric id; each query
        // must throw.
        Uri[] wrong = {Uri.parse("content://ru.chinapricespro/other"), Uri.parse("content://ru.chinapricespro/search_history/abc")};
        for (Uri uri : wrong) {
            try {
                resolver.query(uri, null, null, null, null);
                fail("query " + uri);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // Inserts are accepted only on the table URI, not on an entry URI.
            resolver.insert(ContentUris.withAppendedId(SearchHistoryTable.CONTENT_ID_URI_BASE, 1), values("x", 0));
            fail("insert on an entry");
        } catch (IllegalArgumentException expected) {
        }
    }
}
