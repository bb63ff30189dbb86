/*
 * A search-result row for a feed item. After the base class inflates the station-row layout, the
 * constructor fills the title and subtitle from the feed item. It then makes a tap anywhere on the
 * row report this row to the listener, if one was given.
 */
package com.bralevio.rc;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bralevio.rc.core.data.feed.FeedItem;

public class SearchFeedItem extends SearchResult {

    private Listener _listener;
    
    public FeedItem _feedItem;

    public static interface Listener {
        public void onItemSelected(SearchFeedItem searchFeedItem);
    }

    public SearchFeedItem (Context context, FeedItem feedItem, int index, Listener listener) {
        super(context, feedItem, index);
        _feedItem = feedItem;
        _listener = listener;

        // These calls come after super() has inflated the layout, so the findViewById lookups
        // inside them find the views.
        initTexts();
        initClickEvent();
    }

    private void initTexts() {
        TextView title = (TextView) findViewById(R.id.main_text);
        TextView description = (TextView) findViewById(R.id.description);
        
        title.setText(_feedItem.getTitle());
        setText(description, _feedItem.getSubtitle());
    }

    /**
     * An empty or null string hides the view with GONE, so the layout collapses the missing line
     * instead of leaving a blank gap; nothing here makes the view visible again.
     */
    private void setText(TextView t, String s) {
        if (!TextUtils.isEmpty(s))
            t.setText(s);
        else
            t.setVisibility(View.GONE);
    }

    private void initClickEvent() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_listener != null) {
                    _listener.onItemSelected(SearchFeedItem.this);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_item_station;
    }
}
