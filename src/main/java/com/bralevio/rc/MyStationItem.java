/*
 * Builds one station tile for the my stations lists. It inflates its layout, shows the station
 * name and, if the station image is already in memory, its icon. A later fetched bitmap is
 * accepted once through setIconBitmapIfRight, and recycleBitmap releases it. hide fades the tile
 * out and tells the Listener when done. stopAnimation and resumeAnimation let an owner interrupt a
 * hide and abandon it instead of finishing it.
 */
package com.bralevio.rc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.data.db.ImagesHandler;
import com.bralevio.rc.core.server.ItemImage;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.utils.FadeAnimation;
import com.bralevio.rc.utils.NobexUtils;
import com.bralevio.rc.utils.ViewAnimation;

public class MyStationItem extends RelativeLayout implements ViewAnimation.OnEnd {
	private static final int FADE_DURATION = 300;
	private Station _station;
	/**
	 * True once a bitmap has been set, so later bitmaps are refused and recycleBitmap knows the
	 * image came from a bitmap.
	 */
	private boolean _usingBitmap;
	public int index;
	public MyStationsPane.ListType listType; 
	public Listener listener;
	private FadeAnimation _fader;
	private boolean _resume;
	
	public boolean isUsingBitmap() {
		return _usingBitmap;
	}
	
	/**
	 * Converts the dp integer resource to pixels and rounds up, so a fractional result never gives
	 * a narrower tile.
	 */
	public static int getItemWidth() {
		return (int)FloatMath.ceil(
				NobexUtils.dpToPx(
						NobexUtils.getResInteger(
								R.integer.my_stations_item_width)));
	}
	
	public static int getItemHeight() {
		return (int)FloatMath.ceil(
				NobexUtils.dpToPx(
						NobexUtils.getResInteger(
								R.integer.my_stations_item_height)));
	}
	
	public MyStationItem(Context context, MyStationsPane.ListType type, Station station, int position) {
		super(context);
		index = position;
		listType = type;
		_station = station;
	    // The id comes from the station's hashCode, or -1 without a station, so tiles for equal
	    // stations share an id.
	    setId(_station == null ? -1 : _station.hashCode());
	    
		LayoutInflater.from(context).inflate(R.layout.my_stations_item, this);
		setText();
		setIconIfInMemory();
	}

	public Station getStation() {
		return _station;
	}
	
	public int getIconBitmapSize() {
		return findViewById(R.id.icon).getWidth();
	}
	
	/**
	 * Only the first bitmap is accepted, and only for the very same Station instance (a reference
	 * comparison); it returns true when the bitmap was taken.
	 */
	public boolean setIconBitmapIfRight(Station station, Bitmap bitmap) {
		if (!_usingBitmap) {
			if (station == _station) {
				setIconBitmap(bitmap);
				return true;
			}
		}
		return false;
	}

	private void setIconBitmap(Bitmap bitmap) {
		_usingBitmap = true;
		ImageView img = (ImageView)findViewById(R.id.icon);
		img.setImageBitmap(bitmap);
	}

	public void setIconResource(int res) {
		ImageView img = (ImageView)findViewById(R.id.icon);
		img.setImageResource(res);
	}
	
	public void recycleBitmap() {
		ImageView img = (ImageView)findViewById(R.id.icon);
		// Only a bitmap this tile set is recycled; a failure such as a drawable that is not a
		// BitmapDrawable is swallowed, and the image is cleared either way.
		if (_usingBitmap) {
			try {
				Bitmap bitmap = ((BitmapDrawable)img.getDrawable()).getBitmap();
				BitmapFetcher.recycle("MY STATION ITEM", bitmap);
			} catch (Exception ignore) {}
		}
		img.setImageDrawable(null);
	}
	
	private void setText() {
		TextView text = (TextView)findViewById(R.id.text);
		final String s = _station == null ? " " : _station.getFormattedLongName();
		// A null station or an empty formatted name both display a single space.
		text.setText(s.length() == 0 ? " " : s);
	}
	
	private void setIconIfInMemory() {
		// Looks only in the in-memory image cache, keyed by station id and the my stations frame.
		// On a miss the tile keeps the layout's default icon, and nothing is fetched here.
		if (_station != null) {
			ItemImage itemImage = DatabaseHandler.getImagesHandler().getItemImageFromMemory(
					ImagesHandler.getStationImageName(
							_station.getID(), 
							BitmapFetcher.getImageKeyFromFrame(
									R.drawable.my_stations_image_frame)));
			
			if (itemImage != null) {
				Bitmap bitmap = BitmapFetcher.decodeFrom(itemImage.getBytes(), null);
				if (bitmap != null) {
					setIconBitmap(bitmap);
				}
			}
		}
	}

	public void hide() {
		// A stopped or resuming fader is stopped and the hide restarts. A hide already in progress
		// makes this call a no-op, and with no fader a new hide starts.
		if (_fader != null && _resume) {
			_fader.stop();
			_resume = false;
		}
		else if (_fader != null){
			return;
		}
		_fader = new FadeAnimation(this, false);
		if (getVisibility() == VISIBLE) {
			_fader.addOnEndListener(this);
			_fader.start(FADE_DURATION);		
		} else {
			// A tile that is not visible skips the fade, and the listener is called before hide
			// returns.
			onAnimationEnd(this, _fader);
		}
	}

	public void stopAnimation() {
		if (_fader != null) {
			_fader.stop();
		}
	}

	/**
	 * This acts only after a hide was started. It runs the opposite fade over a length of 10 and
	 * marks it as a resume, so its end notifies no one and the hide is abandoned.
	 */
	public void resumeAnimation() {
		if (_fader != null) {
			_resume = true;
			_fader = new FadeAnimation(this, true);
			_fader.addOnEndListener(this);
			_fader.start(10);
		}
	}

	@Override
	public void onAnimationEnd(View v, ViewAnimation animation) {
		// The listener hears only about a completed hide, never about the end of a resume.
		_fader = null;
		
		if (_resume) {
			_resume = false;
		} else if (listener != null) {
			listener.onMyStationItemHidden();
		}
	}
	
	public interface Listener {
		void onMyStationItemHidden();
	}
}
