/*
 * Builds a device identifier by joining up to four hardware IDs (Wi-Fi MAC, Bluetooth MAC, MMC ID
 * and USB ID) with '|' separators. The joined bytes are scrambled with a running XOR and then
 * Base64-encoded. The Wi-Fi MAC, MMC ID and USB ID are cached in static fields behind synchronized
 * getters, so later calls reuse the first result.
 */
package com.obratix.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

@SuppressLint("DefaultLocale")
public class HwIdHelper {

    private static String sWifiMac = null;

    private static String sMmcId = null;

    private static String sUsbId = null;

    /**
     * Suppose the first call has a null context and the property is empty. Then the empty string
     * stays cached, and WifiManager is never queried on later calls. An exception returns whatever
     * was cached up to that point.
     */
    private static synchronized String getWifiMacAddr(Context ctx) {
        try {
            if (sWifiMac != null) {
                return sWifiMac;
            }
            sWifiMac = MiscHelper.getprop("wlan.lge.wifimac");
            if (sWifiMac.length() > 0) {
                return sWifiMac;
            }
            if (ctx == null) {
                return sWifiMac;
            }
            WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wifiMan == null) {
                return sWifiMac;
            }
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            if (wifiInfo == null) {
                return sWifiMac;
            }

            sWifiMac = wifiInfo.getMacAddress();
            return sWifiMac;
        } catch (Exception e) {
            return sWifiMac;
        }
    }

    private static synchronized String getMmcId() {
        if (sMmcId != null) {
            return sMmcId;
        }
        sMmcId = MmcId.getMyMmmcId();
        return sMmcId;
    }

    private static synchronized String getUsbId() {
        if (sUsbId != null) {
            return sUsbId;
        }
        sUsbId = UsbId.getMyUsbId();
        return sUsbId;
    }

    /**
     * Accepts only 12-character strings that are not one repeated character. For example,
     * aaaaaaaaaaaa is rejected while a1b2c3d4e5f6 passes.
     */
    private static boolean isValidMac(String mac) {
        if (mac == null || mac.length() != 12) {
            return false;
        }
        char ch = mac.charAt(0);
        for (int i = 1; i < mac.length(); i++) {
            if (ch != mac.charAt(i)) {
                return true;
            }
        }
        return false;
    }

    public static String getHwId(Context ctx) {
        StringBuffer id = new StringBuffer();
        {
            String wifiMac = getWifiMacAddr(ctx);
            if (wifiMac != null) {
                wifiMac = wifiMac.replaceAll("", "").toLowerCase();
                if (isValidMac(wifiMac)) {
                    id.append(wifiMac);
                }
            }
        }
        // Separators are appended even when a part is missing, so each part keeps its position:
        // with only a USB ID, the text is ||| followed by that ID.
        id.append('|');

        {
            String btMac = MiscHelper.getprop("persist.service.bdroid.bdaddr");
            if (btMac.length() > 0) {
                btMac = btMac.replaceAll("", "").toLowerCase();
                if (isValidMac(btMac)) {
                    id.append(btMac);
                }
            }
        }

        id.append('|');

        {
            String mmcId = getMmcId();
            if (mmcId != null) {
                id.append(mmcId.toLowerCase());
            }
        }

        id.append('|');

        {
            String usbId = getUsbId();
            if (usbId != null) {
                id.append(usbId.toLowerCase());
            }
        }

        if (id.length() >= 4) // more than the three separators, so at least one id was found
        {
            byte[] data = id.toString().getBytes();
            // The first byte is XORed with the low byte of the length. Each later byte is then
            // XORed with the already-changed previous byte, which chains the whole array; for a
            // 20-byte id, byte 0 is XORed with 20.
            data[0] = (byte) (data[0] ^ (byte) (data.length & 0xff));
            for (int i = 1; i < data.length; i++) {
                data[i] = (byte) ((data[i - 1] ^ data[i]) & 0xff);
            }
            try {
                return new String(Base64.encode(data, Base64.DEFAULT));
            } catch (Exception e) {
                // Falls back to the plain joined text if encoding fails.
                return id.toString();
            }
        }
        // When no ID was found, the bare ||| is returned without scrambling.
        return id.toString();
    }
}
