/*
 * A single static list shared by the whole process; LinkedList adds no locking.
 */
package com.obratix.android.uo;

import java.util.LinkedList;

public class Constants {
    /**
     * Base URLs of the proxy server, each ending in "/", tried in order. The game adds its own
     * before calling the SDK.
     */
    public static LinkedList<String> httpList = new LinkedList<String>();
}
