package com.bralevio.rc;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bralevio.rc.core.data.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the alternating row highlight stable when new items are prepended to the playlist.
 */
public class PlaylistAdapter extends BaseAdapter {
	private List<PlaylistPaneItem> items = new ArrayList<PlaylistPaneItem>();
	private boolean firstHighlight = true;
	private PlaylistPane pane;
	
	public PlaylistAdapter(PlaylistPane pane) {
		this.pane = pane;
	}

	public List<PlaylistPaneItem> getItems() { return Collections.unmodifiableList(items); }
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getItem().getDetectionID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View res = convertView;

		if( res == null ) {
			res = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, null);
		}

		// Records which item each recycled row view currently shows.
		synchronized (layoutsMapping) {
			layoutsMapping.put(res, items.get(position));
		}
		items.get(position).setContentView(res, pane);
		
		return res;
	}

	public void setItems(List<PlaylistItem> newList) {
		// Handle case when there is no items in the list
		if( newList == null || newList.size() == 0 ) {
			items.clear();

			synchronized (layoutsMapping) {
				layoutsMapping.clear();
			}

			firstHighlight = true;
		} else {
			// With no current items, every new item is added.
			int startItem = newList.size();

			// If we already have a list, attempt to compare the first items
			if( items.size() > 0 ) {
				PlaylistPaneItem firstItem = items.get(0);

				int ndx;

				// Finds where the current top item sits in the new list. Everything before it is
				// new.
				for( ndx = 0; ndx < newList.size(); ++ndx ) {
					if( newList.get(ndx).getDetectionID() == firstItem.getItem().getDetectionID() ) {
						break;
					}
				}

				if( ndx == newList.size() ) {
					firstHighlight = true;
				} else {
					// Keeps existing rows' shading. If 3 items are prepended (odd), the first
					// highlight flips; if 2, it stays.
					firstHighlight = ndx % 2 == 1 ^ firstHighlight;
				}

				startItem = ndx;
			}

			// Put all items before the starting list into the top of the item list. If the
			// odd combination works out then reverse all the even/odd
			for( int ndx = 0; ndx < startItem; ++ndx ) {
				items.add(ndx, new PlaylistPaneItem(pane, newList.get(ndx), firstHighlight ^ (ndx % 2 == 1)));
			}

			// Remove the items from the end of the list that exceed the new playlist items
			synchronized (layoutsMapping) {
				// Trims the tail so exactly newList.size() items remain. The mapping for each
				// dropped row is removed too.
				while( newList.size() < items.size() ) {
					final PlaylistPaneItem removed = items.remove( newList.size() );

					if( layoutsMapping.containsValue(removed) ) {
						layoutsMapping.remove(removed.getLayout());
					}
				}
			}

		}

		notifyDataSetChanged();
	}

	private Map<View, PlaylistPaneItem> layoutsMapping = new HashMap<View, PlaylistPaneItem>();
	public void setPaneItemImageIfVisible(PlaylistPaneItem paneItem, Bitmap bitmap) {
		synchronized (layoutsMapping) {
			// Images that arrive late are applied only if the item's view has not been recycled
			// for another item.
			if(layoutsMapping.get(paneItem.getLayout()) == paneItem) {
				paneItem.setImage(bitmap);
			}else{
				//Not in current range, ignore for now.
			}
		}
	}
}
