/*
 * Keeps per-device passwords in the private SharedPreferences file "sp.security", keyed by device
 * address. savePassword runs the bytes through the native encodeInternalData and stores them as
 * unpadded Base64. loadPassword returns the decoded bytes, which are still in that encoded form. A
 * missing or empty entry counts as no password, and the native library is loaded when the class
 * initializes.
 */
package com.zalroto.app.android.security.w318;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.zalrirel.android.util.AppLog;

public class Security
{
	static
	{
		System.loadLibrary("w318_security");
	}

	public static void savePassword(Context context, String deviceAddress, String password)
	{
		AppLog.logDebug("Security", "storePassword(., " + deviceAddress + ", ***)");

		// On Android, getBytes uses the default charset, UTF-8.
		byte[] bEncodedPassword = Security.encodeInternalData(password.getBytes());
		AppLog.logDebug("Security", "encodedPassword=***");

		final String tmpBase64 = Base64.encodeToString(bEncodedPassword, Base64.NO_PADDING);
		AppLog.logDebug("Security", "base64=***");
		final SharedPreferences prefs = context.getSharedPreferences("sp.security", Context.MODE_PRIVATE);
		prefs.edit().putString(deviceAddress, tmpBase64).apply();
	}
	
	public static boolean hasPassword(Context context, String deviceAddress)
	{
		final SharedPreferences prefs = context.getSharedPreferences("sp.security", Context.MODE_PRIVATE);
		final String tmpBase64 = prefs.getString(deviceAddress, null);
		return !TextUtils.isEmpty(tmpBase64);
	}

	public static byte[] loadPassword(Context context, String deviceAddress)
	{
		AppLog.logDebug("Security", "getStoredPassword(., " + deviceAddress + ")");

		final SharedPreferences prefs = context.getSharedPreferences("sp.security", Context.MODE_PRIVATE);
		final String tmpBase64 = prefs.getString(deviceAddress, null);
		AppLog.logDebug("Security", "base64=***");
		if (TextUtils.isEmpty(tmpBase64))
		{
			AppLog.logDebug("Security", "result=null");
			return null;
		}
		// The decode flags match savePassword's NO_PADDING encoding.
		final byte[] result = Base64.decode(tmpBase64, Base64.NO_PADDING);
		AppLog.logDebug("Security", "result=***");
		return result;
	}
	
	public static void removePassword(Context context, String deviceAddress)
	{
		final SharedPreferences prefs = context.getSharedPreferences("sp.security", Context.MODE_PRIVATE);
		prefs.edit().remove(deviceAddress).apply();
	}
	
	/**
	 * Implemented in the w318_security native library; this class itself calls only
	 * encodeInternalData.
	 */
	public static native byte[] encodeInternalData(byte[] data);
	public static native byte[] encodePasswordData(byte[] password, byte exFlag, byte[] secretKey, boolean flag);
	public static native boolean getPasswordFlag(byte[] data);
}
