/*
 * Playlist variant of the feed row, using the playlist_feed_view layout: the title goes into its
 * own title view, the subtitle replaces the content text, and the time shows as "Played at" with a
 * short date.
 */
package com.bralevio.rc.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevio.rc.R;
import com.bralevio.rc.core.data.feed.FeedItem;
import com.bralevio.rc.core.utils.DateHelper;

public class PlaylistFeedView extends FeedView {
	public PlaylistFeedView(Context context) {
		super(context);
	}

	public PlaylistFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlaylistFeedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getTargetLayout() {
		return R.layout.playlist_feed_view;
	}

	@Override
	public ImageView getImageView() {
		// Looked up by id on each call; FeedListAdapter tags this thumbnail and puts the fetched
		// bitmap into it.
		return (ImageView) findViewById(R.id.playlistThumbnail);
	}
	
	@Override
	public void configure(FeedItem post, int index) {
		// The superclass sets the icon, the backgrounds and the relative time first; the lines
		// below then overwrite the content and time text.
		super.configure(post, index);
		TextView typefaceTitle = (TextView) findViewById(R.id.playlistFeedTitleView);
		typefaceTitle.setText(post.getTitle());
		_contentTextView.setText(post.getSubtitle());
		
		// An empty or null time keeps whatever the superclass wrote.
		if(post.getTime() != null && post.getTime().length() > 0) {
			String relDate = DateHelper.shortDateDescription(post.getCalendar().getTime());
			_timeTextView.setText(relDate != null ? String.format("Played at %s", relDate) : "");
		}
	}
}
