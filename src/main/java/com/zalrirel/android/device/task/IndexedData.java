/*
 * Pairs a byte array with an integer index. The constructor keeps the given array reference as it
 * is.
 */
package com.zalrirel.android.device.task;

public class IndexedData {

    public final byte[] data;
    public final int index;

    public IndexedData(byte[] data, int index) {
        this.data = data;
        this.index = index;
    }
}
