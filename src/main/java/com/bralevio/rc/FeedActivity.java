/*
 * Reuses the browse-and-search screen unchanged, with no behaviour of its own.
 */
package com.bralevio.rc;

public class FeedActivity extends BrowseSearchActivity {
}
