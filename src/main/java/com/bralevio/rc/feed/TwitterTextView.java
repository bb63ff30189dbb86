/*
 * A TextView that colours in blue each entity the twitter-text Extractor finds, such as mentions,
 * hashtags and URLs, unless suppressFormatting is set. TextView routes its other setText overloads
 * through this one, so every text it gets is formatted.
 */
package com.bralevio.rc.feed;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.twitter.Extractor;

import java.util.List;

public class TwitterTextView extends EllipsizingTextView {
		
	/**
	 * Read on every setText call, so it must be set before the text is set; changing it later does
	 * not reformat text already shown.
	 */
	public boolean suppressFormatting = false;
	
	public TwitterTextView(Context context) {
		super(context);
	}

	public TwitterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwitterTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		
		if(suppressFormatting) {
			super.setText(text, type);
			return;
		}

		Extractor extractor = new Extractor();
		List<Extractor.Entity> entities = extractor.extractEntitiesWithIndices(text.toString());

		SpannableStringBuilder content = new SpannableStringBuilder(text);
		for (Extractor.Entity entity : entities) {
			CharacterStyle colour = new ForegroundColorSpan(Color.BLUE);
			// The entity indices refer to the same string the builder wraps; inclusive edges let
			// text typed at either end take the colour too.
			content.setSpan(colour, entity.getStart(), entity.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
			
		super.setText(content, type);		
	}
}
