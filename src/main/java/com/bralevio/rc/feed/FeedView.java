/*
 * A feed row built from the post_view layout, showing a FeedItem's title, its type icon and its
 * relative time, with row and image backgrounds chosen by whether the index is even or odd. The
 * base constructor calls setupView, which looks up the child views, so they exist before configure
 * is called. A change in selection redraws the background.
 */
package com.bralevio.rc.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevio.rc.R;
import com.bralevio.rc.core.data.feed.FeedItem;
import com.bralevio.rc.core.utils.DateHelper;
import com.bralevio.rc.core.utils.Utils;

import java.text.ParseException;

public class FeedView extends InflatableRelativeLayout {

	/**
	 * These fields must not get initializers, because initializers run after the superclass
	 * constructor and would wipe out the values setupView assigned.
	 */
	private ImageView _iconImage;
	private ImageView _postImage;
	protected TwitterTextView _contentTextView;
	protected TextView _timeTextView;

	/**
	 * The row position, used only to alternate the colours.
	 */
	int _index;

	@Override
	public void setSelected(boolean selected) {
		// The background is recomputed only on a real change, so setting the same state again does
		// nothing.
		if(selected != isSelected()) {
			super.setSelected(selected);
			updateBackground();
		}
	}
	
	public FeedView(Context context) {
		super(context);
	}

	public FeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FeedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void setupView(Context context) {
		super.setupView(context);

		_iconImage = (ImageView) findViewById(R.id.postIcon);
		_postImage = (ImageView)findViewById(R.id.postImage);
		_contentTextView = (TwitterTextView) findViewById(R.id.postContentTextView);
		_timeTextView = (TextView) findViewById(R.id.postTimeTextView);
	}

	@Override
	protected int getTargetLayout() {
		return R.layout.post_view;
	}

	public void configure(FeedItem post, int index) {
		_contentTextView.setText(post.getTitle());
		_iconImage.setImageResource(iconForType(post.getType()));
		_index = index;
		
		try {
			// A null time clears the text; a ParseException from relevanceDate hides the time view
			// instead.
			if(post.getTime() == null) {
				_timeTextView.setText("");
			}
			else {
				String date = DateHelper.relevanceDate(post.getCalendar());
				_timeTextView.setText(date);
				_timeTextView.setVisibility(View.VISIBLE);
			}
		} catch (ParseException e) {
			_timeTextView.setVisibility(View.INVISIBLE);		
			e.printStackTrace();
		}

		updateBackground();
		updateImageBackground();
	}

	private int iconForType(FeedItem.Type type) {
		int iconResourceId;
		// Any type not listed falls back to the news icon.
		switch (type) {
		case Story:
			iconResourceId = R.drawable.icon_flag_news_large;
			break;
		case Twitter:
			iconResourceId = R.drawable.icon_flag_twitter_large;
			break;
		case Facebook:
			iconResourceId = R.drawable.icon_flag_facebook_large;
			break;
		case Video:
			iconResourceId = R.drawable.icon_flag_video_large_w;
			break;
		case Playlist:
			iconResourceId = R.drawable.icon_flag_song_large;
			break;
		default:
			iconResourceId = R.drawable.icon_flag_news_large;
		}
		return iconResourceId;
	}

	public ImageView getImageView() {
		return _postImage;
	}
	
	private void updateBackground() {
		if(isSelected()) {
			int bckgrnd = getResources().getColor(R.color.search_results_selected);
			setBackgroundColor(Utils.changeHueToTheme(bckgrnd));
		} else {
			// When not selected, even rows use the highlight colour and odd rows the non-highlight
			// colour; each colour goes through changeHueToTheme.
			if((_index % 2) == 0) {
				int bckgrnd = getResources().getColor(R.color.search_results_highlight);
				setBackgroundColor(Utils.changeHueToTheme(bckgrnd));
			} 
			else {
				int bckgrnd = getResources().getColor(R.color.search_results_non_highlight);
				setBackgroundColor(Utils.changeHueToTheme(bckgrnd));
			}
		}
	}

	private void updateImageBackground() {
		// The image background is the opposite of the row colour so that it contrasts with the
		// row, and selection does not change it.
		if((_index % 2) == 0) {
			int bckgrnd = getResources().getColor(R.color.search_results_non_highlight);
			getImageView().setBackgroundColor(Utils.changeHueToTheme(bckgrnd));
		} 
		else {
			int bckgrnd = getResources().getColor(R.color.search_results_highlight);
			getImageView().setBackgroundColor(Utils.changeHueToTheme(bckgrnd));
		}
	}
}
