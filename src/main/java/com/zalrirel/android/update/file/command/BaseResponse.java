/*
 * Common base for incoming packets; each shown subclass adds a static parse.
 */
package com.zalrirel.android.update.file.command;

class BaseResponse extends Packet {
}
