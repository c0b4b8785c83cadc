/*
 * A pass-through TransformationMethod: the field displays its text unchanged and ignores focus.
 */
package com.obratix.android.utils;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * Shows the text as typed, without masking: the SDK's password fields start visible (SwitchImg
 * SHOW), and their switch later swaps in Android's show/hide methods.
 */
public class ObraTixTransformationMethod implements TransformationMethod {

	@Override
	public CharSequence getTransformation(CharSequence source, View view) {
		// Returning source itself means the field shows exactly what it holds.
		return source;
	}

	/**
	 * The transformation keeps no focus state, so there is nothing to update.
	 */
	@Override
	public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
			Rect previouslyFocusedRect) {
	}
}
