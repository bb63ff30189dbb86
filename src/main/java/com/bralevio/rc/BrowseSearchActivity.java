/*
 * Hosts a browse-and-search pane and lets it take over back navigation. onCreate reads an optional
 * root list ID from the launching intent and passes it to the pane. It also turns on browsing and
 * searching in the pane and registers the pane as the navigation bar's BROWSE listener.
 * getNavOption uses that same ID to pick which navigation tab is highlighted.
 */
package com.bralevio.rc;

import android.content.Intent;
import android.os.Bundle;

import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.global.User;

public class BrowseSearchActivity extends PhoneActivity {
    public final static String GENERIC_LIST_ID_KEY = "com.bralevio.rc.BrowseSearchActivity.list_id_key";

    protected SearchPane _browsePane;

    private String _rootListID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skips all pane wiring when the activity is already finishing, so nothing below runs for
        // an activity that will not be shown.
        if (!isFinishing()) {
            Intent intent = getIntent();
            _rootListID = intent.getStringExtra(GENERIC_LIST_ID_KEY);
            _browsePane = (SearchPane) getSupportFragmentManager().findFragmentById(R.id.main_browse_search);
            // Without an extra the pane keeps its own default root list.
            if (_rootListID != null) {
                _browsePane.setRootListID(_rootListID);
            }

            _browsePane.browseSupported = true;
            _browsePane.searchSupported = true;

            // The activity also listens to the pane, so pane show, hide and switch events reach
            // it.
            _navigationBar.setListener(NavigationBar.NavOption.BROWSE, _browsePane);

            _browsePane.addPaneListener(this);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.browse_search_activity;
    }    

    @Override
    protected NavigationBar.NavOption getNavOption() {
        NavigationBar.NavOption toSet = NavigationBar.NavOption.BROWSE;

        // Maps the root list to a tab by its position in the user's generic lists. If it matches
        // the first list the tab is GENERIC_LIST1, if the second GENERIC_LIST2. With no ID, no
        // lists or no match it stays BROWSE.
        GenericList lists[] = User.getInstance().getGenericLists();
        if (_rootListID != null) {
            if (lists != null) {
                if (lists.length > 0 && lists[0].getID().equals(_rootListID)) {
                    toSet = NavigationBar.NavOption.GENERIC_LIST1;
                }
                else if (lists.length > 1 && lists[1].getID().equals(_rootListID)) {
                    toSet = NavigationBar.NavOption.GENERIC_LIST2;
                }
            }
        }
        return toSet;
    }
    
    @Override
    public void onBackPressed() {
        // The pane handles back first, and the default back behaviour runs only when the pane
        // reports it did not consume the event.
        if (!_browsePane.onBackPressed()) {
            super.onBackPressed();
        }
    }

	@Override
	protected LargePane getLargePane() {
		
		return (LargePane) getSupportFragmentManager().findFragmentById(R.id.main_browse_search);
	}

}
