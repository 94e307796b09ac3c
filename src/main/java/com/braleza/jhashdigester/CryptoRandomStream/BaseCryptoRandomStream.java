package com.braleza.jhashdigester.CryptoRandomStream;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

/**
 * Base of the bit streams: holds the length in bits, the buffer view whose index 0 is the stream's
 * first byte and the read/write position. Lengths in 8, 16 and 32-bit units count a trailing
 * partial unit, like the buffer, which is rounded up to whole bytes.
 */
public abstract class BaseCryptoRandomStream
{
    /** Stream length in bits. */
    protected int bitLength = 0;
    /** View of the stream's bytes; index 0 is the first byte of this stream. */
    protected ByteBuffer cryptoBuffer = null;
    /** Read/write cursor, reset to 0 whenever the stream is set up again. */
    protected int position = 0;
    
    
    public int GetBitLength()
    {
	return bitLength;
    }
    
    
    /**
     * Number of 8-bit units, counting a trailing partial byte.
     */
    public int GetUCLength()
    {
	return (bitLength + 7) / 8;
    }
    
    
    /**
     * Number of 16-bit units, counting a trailing partial unit.
     */
    public int GetUSLength()
    {
	return (bitLength + 15) / 16;
    }
    
    
    /**
     * Number of 32-bit units, counting a trailing partial unit.
     */
    public int GetULLength()
    {
	return (bitLength + 31) / 32;
    }
    
    
    /**
     * Writes the byte at the given index of this stream.
     */
    public void SetUCPosition(int index, byte value)
    {
	cryptoBuffer.put(index, value);
    }
    
    
    /**
     * Sets every byte of this stream to the given value.
     */
    public void FillUC(byte value)
    {
	for (int i = 0; i < cryptoBuffer.capacity(); i++)
	    cryptoBuffer.put(i, value);
    }
    
    
    public abstract void SetCryptoRandomStreamBit(int streamLength)
    throws OutOfMemoryError;
    
    public abstract void SetCryptoRandomStreamUC(int streamLength)
    throws OutOfMemoryError;
    
    public abstract void SetCryptoRandomStreamUS(int streamLength)
    throws OutOfMemoryError;
    
    public abstract void SetCryptoRandomStreamUL(int streamLength)
    throws OutOfMemoryError;
    
    public abstract void SetCryptoRandomStreamHexString(String hexStream)
    throws OutOfMemoryError, DataFormatException;
    
    public abstract void GetUCSubRandomStream(BaseCryptoRandomStream subStream, int pos)
    throws IndexOutOfBoundsException;
    
    public abstract void GetUSSubRandomStream(BaseCryptoRandomStream subStream, int pos)
    throws IndexOutOfBoundsException;
    
    public abstract void GetULSubRandomStream(BaseCryptoRandomStream subStream, int pos)
    throws IndexOutOfBoundsException;
    
    public abstract void GetUCSubRandomStream(BaseCryptoRandomStream subStream, int pos, int length)
    throws IndexOutOfBoundsException;
    
    public abstract void GetUSSubRandomStream(BaseCryptoRandomStream subStream, int pos, int length)
    throws IndexOutOfBoundsException;
    
    public abstract void GetULSubRandomStream(BaseCryptoRandomStream subStream, int pos, int length)
    throws IndexOutOfBoundsException;
    
    public abstract CryptoRandomStreams GetCryptoRandomStreamType();
}
