/*
 * Two stateless helpers for the server protocol: decode turns a Base64 field back into UTF-8 text,
 * and sign hashes a string to lowercase hex MD5.
 */
package com.obvizo.obvizo.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * The reply and request encoding that the server speaks: a reply's "data" comes as Base64 of its
 * UTF-8 JSON text, and the "V-t" header carries the MD5 (hex) of the timestamp string.
 */
public class CodecUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Decoded text of an encoded "data" field, or null when it is not encoded. */
    public static String decode(String data) {
        // Null, empty and malformed Base64 all give null.
        if (data == null || data.length() == 0) return null;
        try {
            return new String(Base64.decode(data, Base64.NO_WRAP), UTF8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
            StringBuilder sb = new StringBuilder();
            // b & 0xff turns the signed byte into 0 to 255, so -1 becomes 255 and is written "ff".
            // The result is therefore always 32 hex digits.
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // Any failure, a null text included, yields an empty string instead of an exception.
            return "";
        }
    }
}
