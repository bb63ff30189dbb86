/*
 * Keeps a pair of elapsed/remaining time labels and a seek bar in step with the streaming service,
 * and lets the user seek by dragging. update does one refresh and can start a once-per-second loop
 * that runs through the Handler and run. While a drag is in progress, periodic refreshes are
 * skipped and the labels follow the thumb instead. When the drag ends, the chosen position is sent
 * to the service.
 */
package com.bralevio.rc;

import android.os.Handler;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralevio.rc.core.streaming.StreamingService;

import java.util.concurrent.TimeUnit;

public class PlayerPanePositionUpdater implements Runnable, SeekBar.OnSeekBarChangeListener {

	private TextView _leftTextView;
	private TextView _rightTextView;
	private SeekBar _seekBar;
	private Handler _handler;
	
	/**
	 * Controls the loop: run reposts itself only while this is true, so setting it false stops the
	 * loop at the next tick.
	 */
	private boolean _autoUpdate;
	
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch; while it is true, periodic
	 * refreshes leave the labels and thumb to the user.
	 */
	private boolean _touching;
	private int _touchingDuration;
	private int _touchingPosition;
	
	public PlayerPanePositionUpdater(TextView leftTextView, TextView rightTextView, SeekBar seekBar) 
	{
		_leftTextView = leftTextView;
		_rightTextView = rightTextView;
		_seekBar = seekBar;
		_seekBar.setOnSeekBarChangeListener(this);
		
		_handler = new Handler();
	}
	
	/**
	 * Always refreshes immediately; autoUpdate only changes whether the periodic loop keeps going.
	 */
	public void update(boolean autoUpdate) {
		
		internalUpdate();
		
		// Posts only on a false-to-true change, so repeated update(true) calls do not start extra
		// loops.
		if( !_autoUpdate && autoUpdate ) {
			_handler.postDelayed(this, 1000);
		}
		
		_autoUpdate = autoUpdate;
	}
	
	private void autoUpdate() {
		
		// Skips the refresh during a drag, so the thumb is not pulled back to the playback
		// position.
		if( !_touching ) {
			internalUpdate();
		}
	}
	
	private void internalUpdate() 
	{
		int position = 0;
		// -1 marks an unknown duration; it stays -1 when there is no service.
		int duration = -1;
		
		StreamingService streamingService = StreamingService.getInstance();
		
		if( streamingService != null ) {
			position = Math.max(0, streamingService.getPosition());
			duration = streamingService.getDuration();
		}
		
		_leftTextView.setText( timeSpanDescription( position ) );
		
		// With a known duration the bar spans 0..duration in ms; e.g. duration 200000 and position
		// 50000 show "00:50" and "-02:30".
		if(duration>=0) {
			
			int remains = Math.max(0, duration - position);
			
			_rightTextView.setText("-" + timeSpanDescription( remains ));
			
			_seekBar.setEnabled(true);
			_seekBar.setMax(duration);
			_seekBar.setProgress(position);

		} else {
			// With no known duration, seeking is disabled and the remaining time reads "-00:00".
			_rightTextView.setText("-" + timeSpanDescription( 0 ));
			_seekBar.setEnabled(false);
			_seekBar.setMax(0);
			_seekBar.setProgress(0);
		}
	}
	
	/**
	 * Formats milliseconds as m:ss with two-digit minutes, adding an hour field from one hour up.
	 */
	private String timeSpanDescription(int length)
	{
		// Example: 3725000 ms gives hours 1, then 125000 ms left gives 2 minutes and 5 seconds, so
		// "1:02:05"; 125000 alone gives "02:05".
		if( length >= 60 * 60 * 1000 ) {
			final int hours = (int)TimeUnit.MILLISECONDS.toHours( length );
			final int mins = (int)TimeUnit.MILLISECONDS.toMinutes( length - hours * 3600 * 1000 );
			final int secs = (int)TimeUnit.MILLISECONDS.toSeconds( length - hours * 3600 * 1000 - mins * 60 * 1000 );
			return String.format("%d:%02d:%02d", hours, mins, secs);
		} else {
			final int mins = (int)TimeUnit.MILLISECONDS.toMinutes( length );
			final int secs = (int)TimeUnit.MILLISECONDS.toSeconds( length - mins * 60 * 1000 );
			return String.format("%02d:%02d", mins, secs);
		}
	}

	@Override
	public void run() {
		
		// Once _autoUpdate is false, run does not repost, which ends the loop.
		if( _autoUpdate ) {
			autoUpdate();
			_handler.postDelayed( this, 1000 );
		}
		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags update the labels, using the duration captured when the touch started.
		if(fromUser && _touchingDuration>=0){
			_touchingPosition = progress;
			
			_leftTextView.setText( timeSpanDescription( _touchingPosition ) );
			
			int remains = Math.max(0, _touchingDuration - _touchingPosition);

			_rightTextView.setText("-" + timeSpanDescription( remains ));

		}
	}

	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		// Takes a snapshot of position and duration so drag feedback and the final seek use the
		// same duration.
		_touching = true;
		
		StreamingService streamingService = StreamingService.getInstance();
		
		if( streamingService != null )
		{
			// If there is no service, the previous snapshot values stay.
			_touchingPosition = streamingService.getPosition();
			_touchingDuration = streamingService.getDuration();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		_touching = false;
		
		// A negative duration means the stream has no length, so the service is not asked to seek.
		if( _touchingDuration >= 0) {
			
			Log.d("BJ", "Set position to: " + _touchingPosition);
			
			StreamingService streamingService = StreamingService.getInstance();
			if( streamingService != null )
			{
				streamingService.setPosition(_touchingPosition);
			}
		}
	}
}
