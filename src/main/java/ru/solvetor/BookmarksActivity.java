/*
 * Bookmarks list screen that loads bookmarks.php pages through the shared list base and swaps in a
 * bookmarks-specific empty message.
 */
package ru.solvetor;

import android.os.Bundle;

public class BookmarksActivity extends AbstractListGridActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCreate(R.layout.activity_bookmarks, "bookmarks.php");
    }

    @Override
    protected void showError(String error, boolean showButtonTryAgain){
        // The not-found case is detected by comparing the message text, and it is shown without a
        // retry button.
        if (error.equals(getString(R.string.products_not_found))){
            super.showError(getString(R.string.bookmarks_not_found), false);
        } else {
            super.showError(error, showButtonTryAgain);
        }
    }
}
