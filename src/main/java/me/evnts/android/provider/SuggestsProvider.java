/*
 * Serves search suggestions for products. Each query first cancels the previous in-flight search.
 * A query shorter than three characters gets an empty cursor. A longer one runs
 * SearchProductsRequest synchronously and maps its products into rows with the SearchManager
 * suggestion columns. The provider is read-only.
 */
package me.evnts.android.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import me.evnts.android.entity.product.ProductEntity;
import me.evnts.android.net.request.BaseRequest;
import me.evnts.android.net.request.get.SearchProductsRequest;
import me.evnts.android.util.Strs;

import org.apache.commons.lang3.ArrayUtils;

public class SuggestsProvider extends ContentProvider {
    /**
     * Holds the last search so the next query can cancel it. It is written only in query.
     */
    private BaseRequest mRequest;

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Runs before the new search starts, so a stale request is stopped even when the new query
        // is too short to search.
        if (null != mRequest && !mRequest.isCancelled()) {
            mRequest.cancel();
        }

        Context ctx = getContext();
        String query = Strs.searchQuery(uri.getLastPathSegment());
        MatrixCursor cursor = null;

        try {
            // With QUERY_TRIGGER_LENGTH 3, "ab" yields an empty cursor without a network call,
            // while "abc" triggers a search.
            if (Strs.isNullOrEmpty(query) || SuggestsContract.QUERY_TRIGGER_LENGTH > query.length()) {
                cursor = new MatrixCursor(SuggestsContract.SIMPLE_COLUMNS);
            }
            else {
                SearchProductsRequest request = new SearchProductsRequest(ctx, query, null, 0L, 60);
                mRequest = request;
                // Blocks the calling thread until the network reply arrives or the call throws.
                ProductEntity[] products = request.loadDataFromNetwork();
                cursor = productsToCursor(products);
            }
        }
        catch (Exception e) {
            // On any failure the cursor stays null, so query returns null rather than an empty
            // cursor.
            e.printStackTrace();
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return SuggestsContract.SUGGEST_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts, deletes and updates are ignored, returning null or 0 rows changed.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Each product becomes one row of id, title, the fixed view action and the id again as intent
     * data. The order must match SIMPLE_COLUMNS.
     */
    protected MatrixCursor productsToCursor(ProductEntity[] products) {
        MatrixCursor cursor = new MatrixCursor(SuggestsContract.SIMPLE_COLUMNS);

        String action = SuggestsContract.VIEW_EVENT_ACTION;

        // A null or empty array gives a cursor with columns but no rows.
        if (!ArrayUtils.isEmpty(products)) {
            for (ProductEntity e : products) {
                cursor.addRow(new Object[]{e.getId(), e.getTitle(), action, e.getId()});
            }
        }

        return cursor;
    }

    @SuppressWarnings("unused")
    public static final class SuggestsContract {
        /**
         * Column order here fixes the value order expected by addRow in productsToCursor.
         */
        public static final String[] SIMPLE_COLUMNS = new String[]{
                BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_INTENT_ACTION, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };
        public static final String ID = BaseColumns._ID;
        public static final String VALUE = SearchManager.SUGGEST_COLUMN_TEXT_1;
        public static final String ACTION = SearchManager.SUGGEST_COLUMN_INTENT_ACTION;
        public static final String DATA = SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID;
        public static final String SUGGEST_TYPE = "vnd.android.cursor.dir/vnd.me.evnts.suggest";
        public static final String VIEW_EVENT_ACTION = "me.evnts.android.action.VIEW_PRODUCT";
        public static final int QUERY_TRIGGER_LENGTH = 3;
    }
}
