/*
 * Error value for the uo callbacks. Both fields stay as constructed, and the public mCode can be
 * read directly.
 */
package com.obratix.android.uo;

/**
 * Error handed to the uo listeners: a code and a message. The no-argument form is the error of a
 * call that failed without saying why.
 */
public class ObraTixError {
    /**
     * Stays -1 for the no-argument form, whose getErrorMessage returns null.
     */
    public int mCode = -1;
    private String mMessage;

    public ObraTixError() {
    }

    public ObraTixError(int code, String msg) {
        this.mCode = code;
        this.mMessage = msg;
    }

    public String getErrorMessage() {
        return mMessage;
    }
}
