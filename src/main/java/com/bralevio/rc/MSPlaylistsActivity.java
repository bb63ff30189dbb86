/*
 * Phone screen showing the music-service playlists pane, with the MSPLAYLISTS tab selected.
 */
package com.bralevio.rc;

public class MSPlaylistsActivity extends PhoneActivity {
	
	@Override
	protected LargePane getLargePane() {
		
		return (LargePane) getSupportFragmentManager().findFragmentById(R.id.main_ms_playlists);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.ms_playlists_activity;
	}

	@Override
	protected NavigationBar.NavOption getNavOption() {
		return NavigationBar.NavOption.MSPLAYLISTS;
	}

}
