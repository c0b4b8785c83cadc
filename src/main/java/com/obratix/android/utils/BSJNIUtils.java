/*
 * Declares three static methods whose bodies are native code and which are called without an
 * instance.
 */
package com.obratix.android.utils;

public class BSJNIUtils {

    public native static String signParams(String param, String key);

    public native static String encryptParam(String param);

    public native static String getValue(String str, int num);
}
