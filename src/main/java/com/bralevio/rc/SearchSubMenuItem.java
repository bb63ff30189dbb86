/*
 * A search-result row that leads into a sub-list. It shows the list's formatted long name, or an
 * empty string when the list is null. The row and its button share one click callback, which
 * reports this row to the listener.
 */
package com.bralevio.rc;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.global.Logger;

public class SearchSubMenuItem extends SearchResult {

    public GenericList list;
    private ImageButton _button;

    private Listener _listener;

    public static interface Listener {
        public void onSearchSubMenuSelect(SearchSubMenuItem searchSubMenuItem);
    }

    public SearchSubMenuItem(Context context, GenericList list, int index, Listener listener) {
        super(context, list, index);
        this.list = list;
        _listener = listener;

        initText();
        initClickEvent();
    }

    private void initText() {
        TextView t = (TextView) findViewById(R.id.text);
        t.setText((list != null) ? list.getFormattedLongName() : "");
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // _button is assigned only in initClickEvent, after super() returns. Here the button's
        // selection follows the row's on every call, while the base class repaints only on a
        // change.
        _button.setSelected(selected);
    }

    private void initClickEvent() {
        _button = (ImageButton) findViewById(R.id.button);
        OnClickListener callback = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    Logger.logD("before onclick");
                    _listener.onSearchSubMenuSelect(SearchSubMenuItem.this);
                    Logger.logD("after onclick");
                }
            }
        };
        // With the same callback on the button and the row, a tap on either gives the listener the
        // same selection event.
        _button.setOnClickListener(callback);
        this.setOnClickListener(callback);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_item_submenu;
    }
}
