/*
 * Common base for outgoing packets; concrete subclasses must implement encode().
 */
package com.zalrirel.android.update.file.command;

abstract class BaseRequest extends Packet implements Encodable {
}
