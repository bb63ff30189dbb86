/*
 * A search-result row for a radio station. After the base class inflates the station layout, the
 * constructor fills the texts, then sets up the favorite button, then makes a tap on the row ask
 * the listener to play the station. The favorite button is kept only when the applet customization
 * enables favorites; its tap asks the listener to toggle the favorite. updateItem refreshes the
 * background and the button's add or remove icon from the user's favorites list. With a null
 * listener, taps do nothing.
 */
package com.bralevio.rc;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.User;

public class SearchStationItem extends SearchResult {
    public Station station;

    private Listener _listener;
    private ImageButton _favButton;

    public static interface Listener {
        public void onSearchResultPlay(SearchStationItem searchResult);

        public void onSearchResultToggleFavorite(SearchStationItem searchResult);
    }

    public SearchStationItem(Context context, Station station, int index, Listener listener) {
        super(context, station, index);
        this.station = station;
        _listener = listener;

        initTexts();
        initButton();
        initClickEvent();
    }

    private void initTexts() {
        TextView title = (TextView) findViewById(R.id.main_text);
        TextView frequency = (TextView) findViewById(R.id.frequency);
        TextView description = (TextView) findViewById(R.id.description);

        title.setText(station.getFormattedLongName());
        // When the customization hides frequencies, an empty string is passed so that setText
        // hides the frequency view.
        setText(
                frequency,
                AppletApplication.getInstance().getAppletCustomization().hideStationFrequencies
                        ? ""
                        : station.getFrequency());
        setText(description, station.getShortDetails());
    }

    private void setText(TextView t, String s) {
        if (!TextUtils.isEmpty(s))
            t.setText(s);
        else
            t.setVisibility(View.GONE);
    }

    private void initButton() {
        _favButton = (ImageButton) findViewById(R.id.button);
        if (AppletApplication.getInstance().getAppletCustomization().isFavoritesEnabled()) {
            // _favButton is assigned before this call, because updateItem checks it, so the icon
            // already matches the station's favorite state when the row first shows.
            updateItem();
            _favButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_listener != null) {
                        _listener.onSearchResultToggleFavorite(SearchStationItem.this);
                    }
                }
            });
        } else {
            _favButton.setVisibility(View.GONE);
            // A null field makes updateItem skip the icon for rows whose button is hidden.
            _favButton = null;
        }
    }

    private void initClickEvent() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_listener != null) {
                    _listener.onSearchResultPlay(SearchStationItem.this);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_item_station;
    }

    @Override
    public void updateItem() {
        super.updateItem();
        // A station that is a favorite shows the remove icon, and any other station shows the add
        // icon; call this after the favorites change to bring the row up to date.
        if (_favButton != null)
            _favButton.setImageResource(User.getInstance().getFavoritesList().isFavorite(station) ? R.drawable.search_item_button_fav_remove : R.drawable.search_item_button_fav_add);
    }
}
