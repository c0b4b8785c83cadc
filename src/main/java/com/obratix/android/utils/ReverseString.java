/*
 * Reverses a string char by char; null or empty input gives the empty string.
 */
package com.obratix.android.utils;

public class ReverseString {
	private ReverseString() {
	}
	public static String reverse(String origin){
		if(origin == null || origin.length() < 1){
			return "";
		}
		char[] chars = origin.toCharArray();
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("");
		// Surrogate pairs are reversed as separate chars.
		for(int i = chars.length - 1; i >= 0; --i){
			stringBuffer.append(chars[i]);
		}
		return stringBuffer.toString();
	}
}
