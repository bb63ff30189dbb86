/*
 * A fragment holding a search field, a search button and a clear/search icon, which reports
 * searches to a Listener. Views are looked up and listeners attached in onResume when the view has
 * changed, and detached in onDestroy. Enter, D-pad centre or the search button trims the text,
 * hides the keyboard and notifies the listener. The icon shows the clear image while the field has
 * text.
 */
package com.bralevio.rc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.utils.NobexUtils;

public class SearchBox extends Fragment implements View.OnFocusChangeListener, View.OnKeyListener, View.OnClickListener, TextWatcher {
	/**
	 * May be null; searches then notify no one.
	 */
	public Listener listener;
	private EditText _searchBox;
	private Button _searchButton;
	private ImageView _clearButton;
	
	public static interface Listener {
		void onSearchPhraseChange();
		void onSearchButtonPressed();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_box, container, false);
	}
	
	@Override
	public void onResume() {
		// Views are looked up on the first resume, when getView() exists, and again whenever the
		// view is new: after onDestroy has cleared them, or after the view was made anew.
		if (_searchBox!=getView().findViewById(R.id.search_box)) {
			initUI();
		}
		
		// Focus is cleared on every resume.
		_searchBox.clearFocus();
        
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// Guard for a fragment whose views were never looked up.
		if (_searchBox!=null) {
			_searchBox.setOnFocusChangeListener(null);
			_searchBox.setOnKeyListener(null);
			_searchBox.removeTextChangedListener(this);
			_searchButton.setOnClickListener(null);
			_clearButton.setOnClickListener(null);
		}
		_searchBox = null;
		_searchButton = null;
		_clearButton = null;
		super.onDestroy();
	}
	
	protected void initUI() {
		_searchBox = (EditText)getView().findViewById(R.id.search_box);
		_searchButton = (Button)getView().findViewById(R.id.search_button);
		_clearButton = (ImageView)getView().findViewById(R.id.clear_button);

		_searchBox.setOnFocusChangeListener(this);
		_searchBox.setOnKeyListener(this);
		_searchBox.addTextChangedListener(this);
		_searchButton.setOnClickListener(this);
		_clearButton.setOnClickListener(this);

		Localization.localize( getView() );
	}
	
	/**
	 * No-op before the views are looked up.
	 */
	public void setEnabled(boolean value) {
		if (_searchBox!=null) {
			_searchBox.setEnabled(value);
			_searchButton.setEnabled(value);
			_clearButton.setEnabled(value);
			
		}
	}
	
	public void disable() {
		setEnabled(false);
	}
	
	public void enable() {
		setEnabled(true);
	}
	
	/**
	 * Requires initUI to have run; returns the text without surrounding whitespace.
	 */
	public String getPhrase() {
		return _searchBox.getText().toString().trim();
	}
	
	/**
	 * A null phrase throws on trim().
	 */
	public void setPhrase(String phrase) {
		_searchBox.setText(phrase.trim());
		updateClearButtonVisibility();
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-down of Enter or D-pad centre is consumed; other keys return false so the field
		// still handles them.
		if( event.getAction() == KeyEvent.ACTION_DOWN ) {
			switch( keyCode ) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				search();
				return true;
			}
		}
		updateClearButtonVisibility();
		return false;
	}
	
	private void updateClearButtonVisibility() {
		// Empty text shows the search icon; any text shows the clear icon.
		_clearButton.setImageResource(_searchBox.getText().length()==0 ? R.drawable.search_box_icon : R.drawable.search_box_clear_icon);
	}
	
	private void search() {
		NobexUtils.hideKeyboard( _searchBox );
		_searchBox.setText( _searchBox.getText().toString().trim() );
		_searchBox.clearFocus();
		updateClearButtonVisibility();
		if (listener!=null) {
			// Button-pressed is reported before phrase-change.
			listener.onSearchButtonPressed();
			listener.onSearchPhraseChange();
		}
	}
	
	@Override
	public void onClick(View v) {
		if( v==_searchButton ) {
			search();
		}
		else if (v==_clearButton) {
			// Clearing fires afterTextChanged, which resets the icon; the listener is not
			// notified.
			_searchBox.setText("");
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	    if (!hasFocus) {
	        NobexUtils.hideKeyboard( _searchBox );
	    }
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void afterTextChanged(Editable arg0) {
		updateClearButtonVisibility();
	}
}
