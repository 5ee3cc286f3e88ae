package com.zalroto.app.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads multi-byte values least significant byte first, unlike DataInputStream; single bytes,
 * lines and UTF strings are passed straight to the wrapped stream.
 */
public final class LittleEndianDataInput implements DataInput
{
	/*
	 * [0x00] buff[0] = 00000000 mask in decimal = 255 mask in hex = 0000ff
	 * [0x01] buff[1] = 00000000 mask in decimal = 65280 mask in hex = ff00
	 * [0x02] buff[2] = 00000000 mask in decimal = 16711680 mask in hex = ff0000
	 * [0x03] buff[3] = 00000000 mask in decimal = 4278190080 mask in hex = ff000000
	 * [0x04] buff[4] = 00000000 mask in decimal = 1095216660480 mask in hex = ff00000000
	 * [0x05] buff[5] = 00000000 mask in decimal = 280375465082880 mask in hex = ff0000000000
	 * [0x06] buff[6] = 00000000 mask in decimal = 71776119061217280 mask in hex = ff000000000000
	 * [0x07] buff[7] = 00000000 mask in decimal = 18374686479671623680 mask in hex = ff00000000000000
	 * 
	 * int	mask in decimal = 4294967295 mask in hex = ffffffff
	 * char	mask in decimal = 65535 mask in hex = ffff
	 */

    protected final InputStream stream;
    protected final DataInputStream dataStream;

    /**
     * Shared 8-byte scratch buffer, so one instance must not be read from two threads at once.
     */
    protected final byte[] buffer;

    public LittleEndianDataInput(InputStream stream)
    {
        this.stream = stream;
        this.dataStream = new DataInputStream(stream);

        this.buffer = new byte[8];
    }

    @Override
    public final boolean readBoolean() throws IOException
    {
        return dataStream.readBoolean();
    }

    @Override
    public final byte readByte() throws IOException
    {
        return dataStream.readByte();
    }

    @Override
    public final char readChar() throws IOException
    {
        dataStream.readFully(buffer, 0, 2);
        // Example: bytes 0x34, 0x12 give char 0x1234.
        return (char) ((buffer[1] & 0xff) << 8 | buffer[0] & 0xff);
    }

    @Override
    public final double readDouble() throws IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public final float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public final void readFully(byte[] buffer) throws IOException
    {
        dataStream.readFully(buffer, 0, buffer.length);
    }

    @Override
    public final void readFully(byte[] buffer, int offset, int length) throws IOException
    {
        dataStream.readFully(buffer, offset, length);
    }

    @Override
    public final int readInt() throws IOException
    {
        dataStream.readFully(buffer, 0, 4);
        // The top byte is left unmasked so its sign carries into the result; the lower three are
        // masked to stop sign extension. Example: FF FF FF FF gives -1.
        return buffer[3] << 24 | (buffer[2] & 0xff) << 16 | (buffer[1] & 0xff) << 8 | buffer[0] & 0xff;
    }

    @Override
    public final String readLine() throws IOException
    {
        return dataStream.readLine();
    }

    @Override
    public final long readLong() throws IOException
    {
        dataStream.readFully(buffer, 0, 8);
        // The top byte keeps its sign, and each lower byte is masked before widening so a negative
        // byte cannot fill the upper bits with ones.
        return (long) buffer[7] << 56 | (long) (buffer[6] & 0xff) << 48 | (long) (buffer[5] & 0xff) << 40
                | (long) (buffer[4] & 0xff) << 32 | (long) (buffer[3] & 0xff) << 24 | (long) (buffer[2] & 0xff) << 16
                | (long) (buffer[1] & 0xff) << 8 | (long) (buffer[0] & 0xff);
    }

    @Override
    public final short readShort() throws IOException
    {
        dataStream.readFully(buffer, 0, 2);
        // Example: bytes 0xFE, 0xFF give 0xFFFE, which the cast turns into -2.
        return (short) ((buffer[1] & 0xff) << 8 | buffer[0] & 0xff);
    }

    @Override
    public final String readUTF() throws IOException
    {
        // Still uses the big-endian length prefix of DataInputStream.readUTF.
        return dataStream.readUTF();
    }

    @Override
    public final int readUnsignedByte() throws IOException
    {
        return dataStream.readUnsignedByte();
    }

    @Override
    public final int readUnsignedShort() throws IOException
    {
        dataStream.readFully(buffer, 0, 2);
        // Same bytes as readShort but with no cast, so the result stays in 0 to 65535.
        return (buffer[1] & 0xff) << 8 | buffer[0] & 0xff;
    }

    @Override
    public final int skipBytes(int number) throws IOException
    {
        return dataStream.skipBytes(number);
    }
}
