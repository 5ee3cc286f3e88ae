/*
 * Static helpers that split and join 16-bit values as bytes, format bytes and colors as text,
 * convert dp to pixels, compare strings and byte arrays, and show toasts.
 */
package com.zalrirel.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.widget.Toast;

public class AndroidUtils {

    public static byte lowByte(short s) {
        // Keeps the lower 8 bits; 0x1234 gives 0x34.
        return (byte) (s & 0xFF);
    }

    public static int dpToPx(int dp) {
        // Uses the system display density and truncates; 10 dp at density 2.75 gives 27.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String toHex(byte b) {
        // Masking stops sign extension, so (byte) 0x80 prints as "80" rather than "FFFFFF80".
        return String.format("%02X", b & 0xFF).toUpperCase();
    }

    public static String bytesToHex(byte[] bytes) {
        // Null input gives the text "null", an empty array gives "[]", and the bytes 0x0A, 0xFF
        // give "[0A FF]".
        if (bytes == null) return "null";
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < bytes.length; i++) {
            builder.append(AndroidUtils.toHex(bytes[i]));
            builder.append((i < bytes.length - 1) ? " " : "");
        }
        builder.append("]");
        return builder.toString();
    }

    public static short bytesToShort(byte b1, byte b2) {
        // b1 is sign-extended before the shift, but the cast keeps only 16 bits; 0x12, 0x34 gives
        // 0x1234 and 0xFF, 0x00 gives -256.
        return (short) ((b1 << 8) + (b2 & 0xFF));
    }

    public static void showToast(Context context, int strId) {
        AndroidUtils.showToast(context, strId, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void showToast(Context context, CharSequence str) {
        AndroidUtils.showToast(context, str, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, CharSequence str, int duration) {
        Toast.makeText(context, str, duration).show();
    }

    public static boolean isEqual(String o1, String o2) {
        // Two nulls count as equal; a null and a non-null string do not.
        if (o1 == null && o2 == null) return true;
        if (o1 == null) return false;
        return o1.equals(o2);
    }

    public static boolean arrayEquals(byte[] bytes1, byte[] bytes2) {
        // The same reference, including both null, is equal; this must come before the length
        // check, which would throw when both are null.
        if (bytes1 == bytes2) return true;
        if ((bytes1 == null && bytes2 != null) || (bytes1 != null && bytes2 == null)) return false;
        if (bytes1.length != bytes2.length) return false;
        for (int i = 0; i < bytes1.length; i++) {
            if (bytes1[i] != bytes2[i]) return false;
        }
        return true;
    }

    public static byte highByte(short s) {
        // The arithmetic shift followed by the cast keeps bits 8 to 15; 0x1234 gives 0x12.
        return (byte) (s >> 8);
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static int bytesToUnsignedShort(byte b1, byte b2) {
        // Both bytes are masked, so 0xFF, 0x00 gives 65280 instead of a negative number.
        return ((b1 & 0xFF) << 8) | (b2 & 0xFF);
    }

    public static String colorToString(int color) {
        return "Color["
                + Color.alpha(color) + ", "
                + Color.red(color) + ", "
                + Color.green(color) + ", "
                + Color.blue(color) + "]";
    }

    public static boolean isAllOnes(byte[] datas) {
        for (byte data : datas) {
            // An empty array has no byte to fail the test, so it returns true.
            if (data != (byte) 0xFF) return false;
        }
        return true;
    }
}
