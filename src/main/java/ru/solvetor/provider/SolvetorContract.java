package ru.solvetor.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds the constants that the provider, its callers and the manifest authority must share.
 * Changing AUTHORITY or any path breaks existing URIs.
 */
public class SolvetorContract {
    public SolvetorContract() {
    }

    /**
     * Must be the same as the authority the provider registers with. The MIME types below use it
     * as a prefix.
     */
    public static final String AUTHORITY = "ru.chinapricespro";

    public static abstract class SearchHistoryTable implements BaseColumns {
        public static final String TABLE_NAME = "search_history";

        /**
         * These names are the SQLite column names and the ContentValues keys. Renaming one means
         * changing the schema too.
         */
        public static final String COLUMN_NAME_QUERY = "query";
        public static final String COLUMN_NAME_PRICE_FROM = "price_from";
        public static final String COLUMN_NAME_PRICE_TO = "price_to";
        public static final String COLUMN_NAME_FREE_SHIPPING = "free_shipping";
        public static final String COLUMN_NAME_IN_STOCK = "in_stock";
        public static final String COLUMN_NAME_SORT_BY = "sort_by";
        public static final String COLUMN_NAME_COUNT_UPDATES = "count_updates";
        public static final String COLUMN_NAME_CREATE_DATE = "created";
        public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";
        private static final String SCHEME = "content://";
        private static final String PATH_SEARCH_HISTORY = "/search_history";
        private static final String PATH_SEARCH_HISTORY_ID = "/search_history/";
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SEARCH_HISTORY);
        /**
         * The content URI base for a single search history entry. Callers must
         * append a numeric entry id to this Uri to retrieve an entry
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_SEARCH_HISTORY_ID);
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of search history entries.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.chinapricespro.search_history";
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single search history entry.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.chinapricespro.search_history";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "count_updates DESC, modified DESC";
    }
}
