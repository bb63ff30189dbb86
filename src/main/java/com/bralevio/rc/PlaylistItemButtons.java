/*
 * Row of item action buttons that fades in on show and out on hide. Each new fade first jumps any
 * running fade to its end, and onAnimationEnd clears the fader and, after a fade-out, makes the
 * row invisible. The buttons themselves are filled and wired by PlaylistItemButtonsManager.
 */
package com.bralevio.rc;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.utils.FadeAnimation;
import com.bralevio.rc.utils.ViewAnimation;

/**
 * Row of item action buttons that fades in and out over FADE_DURATION ms.
 */
public class PlaylistItemButtons extends LinearLayout implements ViewAnimation.OnEnd {
	
	private static final int FADE_DURATION = 200;
	
	private PlaylistItemButtonsManager _buttonsManager;
	private boolean _shown;
	private FadeAnimation _fader;
	/**
	 * Starts true and becomes false when a fade-in finishes; isShowing returns it.
	 */
	private boolean _showing;
	
	public PlaylistItemButtons(Context context, Fragment fragment) {
		super(context);
		// The row starts invisible until show is called.
		_showing = true;
		
		LayoutInflater.from(context).inflate(R.layout.playlist_item_buttons, this);
		_buttonsManager = new PlaylistItemButtonsManager(this, fragment);
		// Hidden so it stays off screen until show begins a fade-in.
		setVisibility(View.INVISIBLE);
	}
	
	public void setItem(PlaylistItem item)
	{
		_buttonsManager.setItem(item);
	}
	
	public void stopAnimation()
	{
		cancelFade();
	}
	
	/**
	 * Jumping the old fade to its end first keeps two fades from driving the view at once.
	 */
	public void show()
	{
		cancelFade();
		
		_shown = true;
		_fader = new FadeAnimation( this, true);
		_fader.addOnEndListener(this);
		_fader.start( FADE_DURATION );
	
		setVisibility( View.VISIBLE );
	}
	
	public void hide()
	{
		cancelFade();
		_shown = false;
		_fader = new FadeAnimation( this, false);
		_fader.addOnEndListener(this);
		_fader.start( FADE_DURATION );
	}
	
	/**
	 * jumpToEnd completes the old fade before the reference is dropped.
	 */
	private void cancelFade() {
		
		if( _fader != null ) {
			_fader.jumpToEnd();
			_fader = null;
		}
	}

	@Override
	public void onAnimationEnd(View v, ViewAnimation animation) {
		
		_fader = null;
		
		// After a fade-out the view is made invisible; after a fade-in it stays visible.
		if( _shown ) {
			_showing = false;
		} else {
			setVisibility( View.INVISIBLE );
		}
	}

	public boolean isShowing() {
		return _showing;
	}
}
