/*
 * Behaves exactly as a ScrollView; its only constructor takes an AttributeSet, so it is created
 * the way layout inflation creates views.
 */
package com.obratix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view of the login and register panels; the register panel scrolls it when its
 * password field takes the focus.
 */
public class APScrollView extends ScrollView {

	public APScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
