package com.zalroto.app.android.security.w318;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library libw318_security, which is not part of this tree: a Robolectric
 * shadow of {@link Security} that skips System.loadLibrary and implements the three natives with
 * an encoding of our own (not the library's). A stand-in heater checks passwords written with it.
 *
 * <ul>
 * <li>The 18 bytes read from 9f04/9f05 (the "salt"): byte 0 is the password flag (0x01 = a
 * password is set, 0x00 = none), bytes 1..17 are the device's key. getPasswordFlag reads byte 0.
 * </li>
 * <li>encodeInternalData(data), the form stored in "sp.security": 0x01, then each data byte XOR
 * INTERNAL_KEY[i % 4].</li>
 * <li>encodePasswordData(salt, role, password, internal), the bytes written to 9f04/9f05: role
 * (2 = create, 0 = verify), n = password length, n bytes password[i] XOR salt[1 + i % 17], then a
 * 16-bit check, little-endian: (sum of salt[1..17] + role + sum of the password bytes) &amp; 0xFFFF.
 * When internal is true the password is in the encodeInternalData form (a stored password) and is
 * first turned back into the plain bytes.</li>
 * </ul>
 */
@Implements(Security.class)
public class ShadowSecurity {

	private static final byte[] INTERNAL_KEY = { 0x57, 0x33, 0x31, 0x38 };

	private static final int KEY_OFFSET = 1;

	private static final int KEY_LENGTH = 17;

	@Implementation
	protected static void __staticInitializer__() {
		// Security's static block only loads the native library, so there is nothing to redo.
	}

	@Implementation
	protected static byte[] encodeInternalData(byte[] data) {
		byte[] encoded = new byte[data.length + 1];
		encoded[0] = 0x01;
		for (int i = 0; i < data.length; i++) {
			encoded[i + 1] = (byte)(data[i] ^ INTERNAL_KEY[i % INTERNAL_KEY.length]);
		}
		return encoded;
	}

	@Implementation
	protected static byte[] encodePasswordData(byte[] salt, byte role, byte[] password,
			boolean internal) {
		byte[] plain = password;
		if (internal) {
			plain = new byte[password.length - 1];
			for (int i = 0; i < plain.length; i++) {
				plain[i] = (byte)(password[i + 1] ^ INTERNAL_KEY[i % INTERNAL_KEY.length]);
			}
		}
		byte[] data = new byte[plain.length + 4];
		data[0] = role;
		data[1] = (byte)plain.length;
		int check = role & 0xFF;
		for (int i = 0; i < KEY_LENGTH; i++) {
			check += salt[KEY_OFFSET + i] & 0xFF;
		}
		for (int i = 0; i < plain.length; i++) {
			data[i + 2] = (byte)(plain[i] ^ salt[KEY_OFFSET + i % KEY_LENGTH]);
			check += plain[i] & 0xFF;
		}
		data[plain.length + 2] = (byte)check;
		data[plain.length + 3] = (byte)(check >> 8);
		return data;
	}

	@Implementation
	protected static boolean getPasswordFlag(byte[] data) {
		return data[0] == 0x01;
	}
}
