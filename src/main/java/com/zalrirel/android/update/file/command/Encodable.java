/*
 * Contract for the commands that bootloader tasks turn into bytes to send.
 */
package com.zalrirel.android.update.file.command;

public interface Encodable {

	byte[] encode();
}
