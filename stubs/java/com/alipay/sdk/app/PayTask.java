/*
 * Stand-in for the payment app's client SDK (its PayTask), which can't be had here. It answers
 * UNPAID (resultStatus 6001, the user left the payment) unless a test's own call has set it paid
 * with PayTask.setPaid(true); only a test calls setPaid. A paid answer echoes the order it was
 * sent, adds success="true" and signs that content (sign = SHA-256 hex of it), in the app's usual
 * form: resultStatus={9000};memo={};result={<order>&success="true"&sign_type="RSA"&sign="<sign>"}
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PayTask {

    private static volatile boolean paid = false;

    /** Only a test calls this. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public PayTask(Activity activity) {
    }

    public String getVersion() {
        // A fixed text, where the real PayTask returns the payment SDK's version.
        return "stand-in";
    }

    /**
     * Answers at once with no payment screen, where the real pay blocks until the player finishes
     * paying.
     */
    public String pay(String orderInfo) {
        if (!paid) {
            return "resultStatus={6001};memo={用户中途取消};result={}";
        }
        String content = orderInfo + "&success=\"true\"";
        return "resultStatus={9000};memo={};result={" + content + "&sign_type=\"RSA\"&sign=\"" + sign(content) + "\"}";
    }

    /** The sign a paid answer carries; Result checks it the same way. */
    public static String sign(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
