/*
 * Lists the music service's playlists. The adapter and row-click handling both come from the
 * shared RdioManager, and an empty view appears when there are none. Opening the pane from the
 * navigation bar first runs the manager's setup, and the pane is shown only when setup succeeds.
 */
package com.bralevio.rc;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bralevio.rc.rdio.RdioManager;

public class MSPlaylistsPane extends LargePane implements AdapterView.OnItemClickListener {
	
	private ListView _listView;

	private SimpleAdapter _adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("BJ", "MSPlaylistsPane onActivityCreated");
		ListView listView = (ListView) this.getView().findViewById(R.id.list_view);
		TextView emptyTextView = (TextView) this.getView().findViewById(R.id.list_view_empty);
		listView.setEmptyView(emptyTextView);	
		// The manager builds the adapter from the row layout and the icon, name and description
		// view IDs listed here.
		ListAdapter adapter = RdioManager.getInstance().
			getPlaylistsAdapter(listView, 
								R.layout.ms_playlist_item, 
								R.id.ms_playlist_item_icon,
								R.id.ms_playlist_item_name, 
								R.id.ms_playlist_item_description);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.ms_playlists;
	}
	
	@Override
    protected void initUI() {
        // Must be set before super.initUI, which reads the flag when deciding whether to attach a
        // swipe detector.
        _swipeEnabled = false;
        super.initUI();
    }
	
    public boolean onBackPressed() {
        return false;
    }
    
    // override of LargePane.onNavRequest()
    @Override
	public void onNavRequest() {
    	Log.d("BJ", "MSPlaylistsPane onNavRequest");
		RdioManager rm = RdioManager.getInstance();
		
		// When setup returns false no show request is sent, so the pane stays as it is.
		if (rm.setup(this.getActivity())) {
			super.onNavRequest();
		}
	}    

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d("BJ", "MSPlaylistsPane onItemClick:" +
				" parent=" + parent +
				" view=" + view +
				" position=" + position +
				" id=" + id);
		RdioManager rm = RdioManager.getInstance();		
		// Only the row position is passed on, so the manager must map it to a playlist in the same
		// order as its adapter.
		rm.onPlaylistItemClick(this.getActivity(), position);
	}
}
