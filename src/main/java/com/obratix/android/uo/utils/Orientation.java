/*
 * A plain enum with no fields; declaration order gives ordinals 0, 1 and 2.
 */
package com.obratix.android.uo.utils;

/** Screen orientation of the game, from the manifest meta-data BILIGAME_ORIENTATION. */
public enum Orientation {
	LANDSCAPE, PORTRAIT, UNSPECIFIED
}
