/*
 * A placeholder row for a search that finds nothing. It reuses the submenu layout, shows the
 * localized empty-list label and hides that layout's button. Because it passes index 0, the base
 * class paints it with the even-row background.
 */
package com.bralevio.rc;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bralevio.rc.core.global.Localization;

public class SearchNoResultsItem extends SearchResult {

    public SearchNoResultsItem(Context context) {
        super(context, null, 0);
        TextView text = (TextView) findViewById(R.id.text);
        text.setText(Localization.getString("LABEL_EMPTYLIST"));
        findViewById(R.id.button).setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_item_submenu;
    }
}
