/*
 * Overrides nothing in Preference; its sole two-argument constructor lets preference XML inflate
 * it, passing the attributes through unchanged.
 */
package com.syrario.scoop;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference row that shows only its title and summary, with no widget.
 */
public class TextOnlyPreference extends Preference {

	public TextOnlyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
