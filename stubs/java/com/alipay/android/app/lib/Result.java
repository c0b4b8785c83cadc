/*
 * Stand-in for the payment app's result parser (its Result helper), which can't be had here. It
 * parses the string it is given, in the form resultStatus={...};memo={...};result={...}:
 * resultStatus from its braces ("" when absent), isSuccess when the result part holds
 * success="true", isSignOk when the result part ends in &sign_type="..."&sign="..." and that
 * sign matches the content before it (the stand-in PayTask's SHA-256 sign).
 */
package com.alipay.android.app.lib;

import com.alipay.sdk.app.PayTask;

public class Result {

    public String resultStatus = "";
    public boolean isSignOk = false;
    public boolean isSuccess = false;

    private final String rawResult;

    public Result(String rawResult) {
        this.rawResult = rawResult;
    }

    public void parseResult() {
        resultStatus = part("resultStatus");
        String result = part("result");
        isSuccess = result.contains("success=\"true\"");
        int signType = result.lastIndexOf("&sign_type=\"");
        int sign = result.lastIndexOf("&sign=\"");
        if (signType > 0 && sign > signType && result.endsWith("\"")) {
            String content = result.substring(0, signType);
            String value = result.substring(sign + "&sign=\"".length(), result.length() - 1);
            isSignOk = value.equals(PayTask.sign(content));
        }
    }

    /** The text between "name={" and the "}" that ends it (the last "}" for result), or "". */
    private String part(String name) {
        String start = name + "={";
        int from = rawResult == null ? -1 : rawResult.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        int end = "result".equals(name) ? rawResult.lastIndexOf('}') : rawResult.indexOf('}', from);
        return end < from ? "" : rawResult.substring(from, end);
    }
}
