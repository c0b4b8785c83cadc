/*
 * Splits the input into a body and a final digit, strips every hyphen from the body and passes
 * both to BSJNIUtils.getValue. For example, "ab-c3" becomes "abc" and 3; input shorter than two
 * characters returns an empty string.
 */
package com.obratix.android.utils;

public class WaterMarkUtils {

    public static  String getValue(String strWM) {
        String strValue = "";
        if (strWM != null && strWM.length() >= 2) {
            String strtemp = strWM.substring(0, strWM.length() - 1);
            String strPlat = strWM.substring(strWM.length() - 1);
            strtemp = strtemp.replace("-", "");
            int iIndex = Integer.parseInt(strPlat);
            strValue = BSJNIUtils.getValue(strtemp, iIndex);
        }
        return strValue;
    }
}
