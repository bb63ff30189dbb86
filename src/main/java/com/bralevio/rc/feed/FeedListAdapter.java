/*
 * Turns a GenericList of feed items into ListView rows and loads each row's image in the
 * background. Playlist items get a PlaylistFeedView whose thumbnail comes from BitmapFetcher and
 * is keyed by detection ID. All other items get a FeedView whose picture comes from ImageCache and
 * is keyed by the URL's hash. Each key is also set as the ImageView's tag, so onImageLoaded can
 * find the row again with findViewWithTag. The adapter starts paused, and start() must be called
 * before image callbacks are handled and before two repeating tasks run on a one-thread scheduler:
 * a data refresh every refresh interval and a redraw of the rows every 60 seconds; pause() stops
 * all of this.
 */
package com.bralevio.rc.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralevio.rc.R;
import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.feed.FeedItem;
import com.bralevio.rc.core.data.feed.NewsFeedItem;
import com.bralevio.rc.core.data.feed.PlaylistFeedItem;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.ItemBitmap;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FeedListAdapter extends BaseAdapter implements
		ImageCache.OnImageLoadListener, BitmapFetcher.PlaylistItemImageListener {
	private static final String LOG_TAG = "FeedListAdapter: ";

	/**
	 * View type ids must run from 0 to getViewTypeCount() - 1 so that BaseAdapter can recycle each
	 * kind of row separately.
	 */
	private static final int PLAYLIST_VIEW_TYPE = 0;
	private static final int NEWS_VIEW_TYPE = 1;

	private final Context _context;
	private final GenericList _genericList;
	private ImageCache _imageCache;
	/**
	 * Stays true until start() runs; while it is true, onImageLoaded drops every callback.
	 */
	private boolean _isPaused;
	/**
	 * Non-null only while a task is scheduled; the schedule methods use this as their guard
	 * against scheduling twice.
	 */
	private ScheduledFuture _scheduledRefresh;
	private ScheduledFuture _scheduledVisualRefresh;
	/**
	 * Shut down in pause() and replaced in start(), because a shut-down executor rejects new
	 * tasks.
	 */
	private ScheduledExecutorService _executor;
	/**
	 * Cached from getView and null until the first row is built; postImageSize, the tag lookups
	 * and the visual refresh all read it.
	 */
	private ListView _listView;

	@Override
	public int getCount() {
		return _genericList.getItems().length;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {

		// The parent is assumed to be a ListView; it is kept so that later async callbacks can
		// reach the rows.
		_listView = (ListView) viewGroup;

		final FeedItem feedItem = (FeedItem) _genericList.getItems()[position];

		// The list only passes back a convertView of the same view type, so a recycled view is
		// already the right subclass for this position.
		FeedView feedView = (FeedView) convertView;
		if (feedView == null) {
			if (getItemViewType(position) == PLAYLIST_VIEW_TYPE) {
				feedView = new PlaylistFeedView(_context);
			} else {
				feedView = new FeedView(_context);
			}
		}
   
		// Text, index and background are set first; configureImage then tags and fills the image
		// view of that same row.
		feedView.configure(feedItem, position);
		configureImage(feedView, feedItem);

		// A new listener is set on every bind, so a recycled row opens the URL of its current item
		// and not of an earlier one.
		feedView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(feedItem.getClickURL() != null && feedItem.getClickURL().length() > 0) {
					try {
					    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					    browserIntent.setData(Uri.parse(feedItem.getClickURL()));
					    _context.startActivity(browserIntent);
					} catch (Exception e) {
						
					}
				}
			}
		});
		return feedView;
	}

	@Override
	public int getItemViewType(int position) {
		FeedItem feedItem = (FeedItem) _genericList.getItems()[position];
		// Playlist items map to 0 and every other type maps to 1, which matches the two view types
		// counted below.
		return (feedItem.getType() == FeedItem.Type.Playlist ? PLAYLIST_VIEW_TYPE
				: NEWS_VIEW_TYPE);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public FeedListAdapter(GenericList genericList, Context context) {
		_genericList = genericList;
		_context = context;
		// The application context is used so that the shared cache does not hold on to this
		// activity.
		_imageCache = ImageCache.getInstance(_context.getApplicationContext());
		_isPaused = true;
		_executor = Executors.newScheduledThreadPool(1);
	}

	public void pause() {
		if (!_isPaused) {
			_imageCache.unregisterOnImageLoadListener(this);
			_isPaused = true;

			// Destroy the bitmap fetcher for this activity
			BitmapFetcher.getInstance().destroyActivity((Activity) _context);

			// Cease refreshing list, and end the refresh thread
			ceaseRefresh();
			ceaseVisualRefresh();
			_executor.shutdown();
		}
	}

	public void start() {
		if (_isPaused) {
			_imageCache.registerOnImageLoadListener(this);
			_isPaused = false;

			// Resume bitmap fetcher for this activity
			BitmapFetcher.getInstance().resume((Activity) _context);

			// Restart refresh list, on a new thread after a pause
			if (_executor.isShutdown()) _executor = Executors.newScheduledThreadPool(1);
			scheduleRefresh();
			scheduleVisualRefresh();
		}
	}

	/**
	 * Dispatch goes by exact class: anything that is not exactly a NewsFeedItem is cast as a
	 * playlist item, and its view as a PlaylistFeedView.
	 */
	private void configureImage(FeedView feedView, FeedItem feedItem) {
		if(feedItem.getClass() == NewsFeedItem.class) {
			final NewsFeedItem newsItem = (NewsFeedItem)feedItem;
			// A news item without an image URL gets GONE, so the row takes no space for a picture.
			if (newsItem.getImageURL() == null || newsItem.getImageURL().length() == 0) {
				feedView.getImageView().setVisibility(View.GONE);
			}
			else {
				Point imgSize = postImageSize(newsItem, true);
				configureImage(feedView.getImageView(), imgSize, newsItem.getImageURL());
				feedView.getImageView().setVisibility(View.VISIBLE);
			}
		}
		else {
			PlaylistFeedItem playlistItem = (PlaylistFeedItem)feedItem;
			PlaylistFeedView playlistFeedView = (PlaylistFeedView)feedView;
			// A thumbnail is only requested when an aux ID is present; Integer.parseInt throws
			// NumberFormatException if the item id is not numeric.
			if (playlistItem.getAuxID() != null && playlistItem.getAuxID().length() != 0) {
				PlaylistItem playItem = PlaylistItem.createItem(Integer.parseInt(playlistItem.getId()), null, playlistItem.getPlaylistType(), playlistItem.getTitle(), playlistItem.getSubtitle(), playlistItem.getAuxID(), null);				
				// The detection ID is set as the tag so that onPlaylistItemBitmapReady, via
				// onImageLoaded, can find this view.
				playlistFeedView.getImageView().setTag(Integer.valueOf(playItem.getDetectionID()));
				BitmapFetcher.getInstance().fetchPlaylistImage((Activity)_context, playItem, _context.getResources().getDimensionPixelSize(R.dimen.cell_thumbnail_width), 1.0f, this);
			}
		}
	}
	
	private void configureImage(ImageView imageView, Point imgSize, String imgUrl) {
		// The tag is set before loading, so a later async callback with the same hash id still
		// finds this view.
		imageView.setTag(Integer.valueOf(imgUrl.hashCode()));
		
		try {
			Drawable drawable = _imageCache.loadImage(imgUrl.hashCode(), Uri.parse(imgUrl), imgSize.x, imgSize.y);
			ViewGroup.LayoutParams lparams = imageView.getLayoutParams();
			// Sizing the view now reserves the row's height before the image arrives.
			if (lparams != null) {
				lparams.width = imgSize.x;
				lparams.height = imgSize.y;
				imageView.setLayoutParams(lparams);
			}
			if(drawable != null) {
				imageView.setImageDrawable(drawable);
			}
			else {
				// A null result shows a transparent placeholder; the real image then comes through
				// onImageLoaded.
				imageView.setImageResource(R.drawable.transparent);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * The usable width is the list width minus two large paddings. An image no wider than that
	 * keeps its own width, and a wider one shrinks to fit; the height is scaled by the same ratio.
	 * Example: a 1080 list with 24 padding gives 1032; a 2064x1000 image becomes 1032x500, while a
	 * 600x400 image stays 600x400. With allowRescale false the width is always the full 1032.
	 */
	private Point postImageSize(NewsFeedItem newsFeedItem,
			boolean allowRescale) {
		Point imgSize = new Point(0, 0);

		// Find width of _listView (pass in as ListView argument in getView())
		// remove x2 of "large_padding"
		int width = _listView.getWidth();
		int padding = 2 * _context.getResources().getDimensionPixelSize(
				R.dimen.large_padding);
		width -= padding;

		if (allowRescale && newsFeedItem.getImageWidth() <= width) {
			imgSize.x = newsFeedItem.getImageWidth();
		} else {
			imgSize.x = width;
		}

		// The float cast avoids integer division, which would turn every shrink ratio into 0.
		float scale = (float) imgSize.x / newsFeedItem.getImageWidth();
		imgSize.y = (int) (newsFeedItem.getImageHeight() * scale);

		return imgSize;
	}

	// Schedule content refresh
	private void scheduleRefresh() {
		// A non-positive interval turns off data refresh only; the visual refresh is still
		// scheduled.
		if (_genericList == null || _genericList.getRefreshInterval() <= 0) {
			Logger.logE(LOG_TAG + "Generic list is null or has illegal refresh value");
			return;
		}

		// Check if refresh already scheduled
		if (_scheduledRefresh != null) {
			Logger.logD(LOG_TAG
					+ "Already refreshing, avoiding re-schedule");
			return;
		}

		// Schedule refresh
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				Logger.logD(LOG_TAG + "refresh");
				refreshList();
			}
		};

		// The first run comes one interval after start(), then every interval in seconds, on the
		// executor thread and not the UI thread.
		_scheduledRefresh = _executor.scheduleAtFixedRate(refresh, 
				_genericList.getRefreshInterval(), 
				_genericList.getRefreshInterval(),
				TimeUnit.SECONDS);
	}
	
	private void scheduleVisualRefresh() {
		// Check if refresh already scheduled
		if (_scheduledVisualRefresh != null) {
			Logger.logD(LOG_TAG
					+ "Already refreshing visuals, avoiding re-schedule");
			return;
		}

		// Schedule refresh
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				Logger.logD(LOG_TAG + "refresh visual");
				// Copying the field to a local makes the posted runnable use the same view that
				// was checked for null.
				final ListView listView = _listView;
				// No view has been built yet
				if (listView == null)
					return;
				// invalidateViews must run on the UI thread, so it is posted there; rebinding the
				// rows reruns getView and refreshes the relative times.
				listView.post(new Runnable() {
					
					@Override
					public void run() {
						listView.invalidateViews();
						
					}
				});
			}
		};
		_scheduledVisualRefresh = _executor.scheduleAtFixedRate(refresh, 60, 60, TimeUnit.SECONDS);
	}

	private void ceaseRefresh() {
		if (_scheduledRefresh != null) {
			// cancel(false) lets a refresh that is already running finish; clearing the field lets
			// a later start() schedule again.
			_scheduledRefresh.cancel(false);
			_scheduledRefresh = null;
		}
	}

	private void ceaseVisualRefresh() {
		if (_scheduledVisualRefresh != null) {
			_scheduledVisualRefresh.cancel(false);
			_scheduledVisualRefresh = null;
		}		
	}
	
	private void refreshList() {
		// Invoke a refreshed GenericList call
		_genericList.getData(true);
	}

	public GenericList getGenericList() {
		return _genericList;
	}

	@Override
	public void onImageLoaded(int id, Uri key, Drawable drawable) {
		// Callbacks that arrive while paused, or while the list has no items, are ignored.
		if (_isPaused || (_genericList.getItems().length == 0))
			return;
			
		if (_listView != null){
			// The boxed id equals the tag only on a view still showing this image, so a row that
			// has been recycled to another item is left alone.
			ImageView imageView = (ImageView)_listView.findViewWithTag(id);
			if (imageView != null)
				imageView.setImageDrawable(drawable);
		}
	}

	@Override
	public void onPlaylistItemBitmapReady(final PlaylistItem item, final ItemBitmap itemBitmap) {
		if (_listView != null){
			// Posted to the list's UI thread before touching views; a null item or bitmap is
			// dropped, and the key is null because playlist images are not keyed by URI.
			_listView.post(new Runnable() {
				public void run() {
					if (item != null && itemBitmap != null)
						onImageLoaded(item.getDetectionID(), null, new BitmapDrawable(itemBitmap.getBitmap()));
				}
			});
		}
	}
}
