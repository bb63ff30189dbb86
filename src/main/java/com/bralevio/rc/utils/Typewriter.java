/*
 * Reveals a string in one or more text views a few characters per tick, as if it were being typed.
 * run appends the next chunk to every view and reposts itself on the first view's queue every
 * tickTime ms, and pause removes that post. When the text runs out, it stops and calls the
 * listener.
 */
package com.bralevio.rc.utils;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Typewriter implements Runnable {

	public interface Listener {

		void onTypewriterEnd(Typewriter source);
	}

	public Listener listener;
	public int tickTime = 50;
	public int charsPerTick = 1;

	private String _text;
	private int _current;
	private List<TextView> _views;
	private boolean _typing;

	public Typewriter(TextView view) {

		_views = Arrays.asList(view);
	}

	public Typewriter(TextView[] views) {

		_views = Arrays.asList(views);
	}

	public boolean isTyping() {

		return _typing;
	}

	public TextView getTextView() {

		return _views.get(0);
	}

	public List<TextView> getTextViews() {

		return new ArrayList<>(_views);
	}

	public void reset() {

		reset("");
	}

	private void setText(CharSequence text) {

		for (TextView v : _views) {
			v.setText(text);
		}
	}

	private void appendText(CharSequence text, int start, int end) {

		for (TextView v : _views) {
			v.append(text, start, end);
		}
	}

	public void reset(String text) {

		pause();
		_text = text;
		setText("");
		_current = 0;
	}

	public void type() {

		// The text must already be set by reset or type(String); the first chunk appears at once,
		// and for empty text the listener fires before this returns.
		if (!_typing) {
			_typing = true;
			run();
		}
	}

	public void type(String text) {

		reset(text);
		type();
	}

	public void pause() {

		if (_typing) {
			if (_views.size() > 0) _views.get(0).removeCallbacks(this);
			_typing = false;
		}
	}

	public void flush() {

		pause();
		// Shows the whole text at once, and the listener is not called.
		setText(_text);
	}

	@Override
	public void run() {

		if (_views.size() > 0 && _current < _text.length()) {
			// With text "hello" and charsPerTick 2, the ticks append "he", "ll" and "o"; _current
			// then reaches 6, and the next tick ends the typing.
			appendText(_text, _current, Math.min(_current + charsPerTick, _text.length()));
			_current += charsPerTick;
			if (_views.size() > 0) _views.get(0).postDelayed(this, tickTime);
		} else {
			pause();
			if (listener != null) listener.onTypewriterEnd(this);
		}
	}
}
