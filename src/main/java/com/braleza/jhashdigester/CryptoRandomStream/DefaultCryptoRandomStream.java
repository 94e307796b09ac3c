package com.braleza.jhashdigester.CryptoRandomStream;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

/**
 * Bit stream backed by a byte array that is either allocated here, supplied by the caller, or
 * shared with a parent stream as a sub-stream view. Bit lengths are rounded up to whole bytes for
 * the buffer.
 */
public class DefaultCryptoRandomStream extends BaseCryptoRandomStream
{
    private static final CryptoRandomStreams cryptoRandomStreamType = CryptoRandomStreams.DefaultStream;
    public byte[] baseCryptoStream = null;
    /**
     * Byte index in baseCryptoStream where this stream starts. It is nonzero only for sub-stream
     * views, and nested views add their offset to the parent's.
     */
    public int baseOffset = 0;
    /**
     * True only when this object allocated baseCryptoStream. Caller-supplied arrays and sub-stream
     * views keep it false.
     */
    public boolean autoMemory = false;
    
    
    public DefaultCryptoRandomStream()
    {
    }
    
    
    public DefaultCryptoRandomStream(int streamLength)
    throws OutOfMemoryError
    {
	int byteLength = 0;
	
	// Rounds up to whole bytes, e.g. 12 bits gives 2 bytes, and the last 4 bits of the second byte
	// fall outside bitLength.
	if (streamLength % 8 != 0)
	    byteLength = streamLength / 8 + 1;
	else
	    byteLength = streamLength / 8;
	
	try
	{
	    baseCryptoStream = new byte[byteLength];
	    if (baseCryptoStream == null)
		throw new OutOfMemoryError();
	    bitLength = streamLength;
	    cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, 0, byteLength).slice();
	    baseOffset = 0;
	    autoMemory = true;
	}
	catch (OutOfMemoryError e)
	{
	    throw e;
	}
    }
    
    
    public DefaultCryptoRandomStream(byte[] stream, int streamLength)
    {
	if (stream != null)
	{
	    int byteLength = 0;
	    
	    if (streamLength % 8 != 0)
		byteLength = streamLength / 8 + 1;
	    else
		byteLength = streamLength / 8;
	    // The caller's array is used as is, without copying, so later changes to it show through
	    // this stream. wrap() throws IndexOutOfBoundsException if the array is shorter than the
	    // rounded byte length.
	    baseCryptoStream = stream;
	    bitLength = streamLength;
	    cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, 0, byteLength).slice();
	    position = 0;
	    baseOffset = 0;
	    autoMemory = false;
	}
    }
    
    
    @Override
    public void finalize()
    {
	// Only buffers this object allocated go to FillUC with zero. Caller arrays and views are left
	// untouched, so a view never clears its parent's data.
	if (autoMemory)
	    FillUC((byte)0);
	baseCryptoStream = null;
	bitLength = 0;
	position = 0;
	baseOffset = 0;
	cryptoBuffer = null;
	autoMemory = false;
    }
    
    
    /**
     * Allocates an own buffer holding the given number of bits,
     * if no buffer is set yet.
     * 
     * @param streamLength
     *            length in bits
     */
    @Override
    public void SetCryptoRandomStreamBit(int streamLength)
    throws OutOfMemoryError
    {
	// If a buffer is already set, the call does nothing and the new length is ignored.
	if (baseCryptoStream == null)
	{
	    int byteLength = 0;
	    
	    if (streamLength % 8 != 0)
		byteLength = streamLength / 8 + 1;
	    else
		byteLength = streamLength / 8;
	    
	    try
	    {
		baseCryptoStream = new byte[byteLength];
		if (baseCryptoStream == null)
		    throw new OutOfMemoryError();
		bitLength = streamLength;
		cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, 0, byteLength).slice();
		autoMemory = true;
		// Position and offset are reset so reads start at the first byte of the new buffer.
		position = 0;
		baseOffset = 0;
	    }
	    catch (OutOfMemoryError e)
	    {
		throw e;
	    }
	}
    }
    
    
    /**
     * Uses the given array as a stream of the given number of bits.
     * 
     * @param stream
     *            array backing the stream
     * @param streamLength
     *            length in bits
     */
    public void SetCryptoRandomStreamBit(byte[] stream, int streamLength)
    {
	// A null array leaves the stream unchanged. Otherwise any previous buffer is replaced, even
	// one this object allocated, and it is not cleared.
	if (stream != null)
	{
	    int byteLength = 0;
	    
	    if (streamLength % 8 != 0)
		byteLength = streamLength / 8 + 1;
	    else
		byteLength = streamLength / 8;
	    autoMemory = false;
	    bitLength = streamLength;
	    baseCryptoStream = stream;
	    cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, 0, byteLength).slice();
	    position = 0;
	    baseOffset = 0;
	}
    }
    
    
    /**
     * Allocates an own buffer holding the given number of bytes,
     * if no buffer is set yet.
     * 
     * @param streamLength
     *            length in bytes
     */
    @Override
    public void SetCryptoRandomStreamUC(int streamLength)
    throws OutOfMemoryError
    {
	// If a buffer is already set, the call does nothing. Otherwise the length in bytes maps to
	// bitLength = length * 8.
	if (baseCryptoStream == null)
	{
	    try
	    {
		baseCryptoStream = new byte[streamLength];
		if (baseCryptoStream == null)
		    throw new OutOfMemoryError();
		autoMemory = true;
		bitLength = streamLength * 8;
		cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, 0, streamLength).slice();
		position = 0;
		baseOffset = 0;
	    }
	    catch (OutOfMemoryError e)
	    {
		throw e;
	    }
	}
    }
    
    
    /**
     * Uses the given array as a stream of the given number of bytes.
     * 
     * @param stream
     *            array backing the stream
     * @param streamLength
     *            length in bytes
     */
    public void SetCryptoRandomStreamUC(byte[] stream, int streamLength)
    {
	// A null array leaves the stream unchanged. The length is in bytes and must not exceed the
	// array length, or wrap() throws.
	if (stream != null)
	{
	    bitLength = streamLength * 8;
	    baseCryptoStream = stream;
	    cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, 0, streamLength).slice();
	    position = 0;
	    baseOffset = 0;
	    autoMemory = false;
	}
    }
    
    
    /**
     * Allocates an own buffer holding the given number of 16-bit units,
     * if no buffer is set yet.
     * 
     * @param streamLength
     *            length in 16-bit units
     */
    @Override
    public void SetCryptoRandomStreamUS(int streamLength)
    throws OutOfMemoryError
    {
	if (baseCryptoStream == null)
	{
	    try
	    {
		// Each 16-bit unit takes 2 bytes, e.g. 5 units give a 10-byte buffer and 80 bits.
		int byteLength = streamLength * 2;
		baseCryptoStream = new byte[byteLength];
		if (baseCryptoStream == null)
		    throw new OutOfMemoryError();
		autoMemory = true;
		bitLength = streamLength * 16;
		cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, 0, byteLength).slice();
		position = 0;
		baseOffset = 0;
	    }
	    catch (OutOfMemoryError e)
	    {
		throw e;
	    }
	}
    }
    
    
    /**
     * Uses the given array as a stream of the given number of 16-bit units.
     * 
     * @param stream
     *            array backing the stream
     * @param streamLength
     *            length in 16-bit units
     */
    public void SetCryptoRandomStreamUS(byte[] stream, int streamLength)
    {
	if (stream != null)
	{
	    autoMemory = false;
	    int byteLength = streamLength * 2;
	    bitLength = streamLength * 16;
	    baseCryptoStream = stream;
	    cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, 0, byteLength).slice();
	    position = 0;
	    baseOffset = 0;
	}
    }
    
    
    /**
     * Allocates an own buffer holding the given number of 32-bit units,
     * if no buffer is set yet.
     * 
     * @param streamLength
     *            length in 32-bit units
     */
    @Override
    public void SetCryptoRandomStreamUL(int streamLength)
    throws OutOfMemoryError
    {
	if (baseCryptoStream == null)
	{
	    try
	    {
		// Each 32-bit unit takes 4 bytes, e.g. 3 units give a 12-byte buffer and 96 bits.
		int byteLength = streamLength * 4;
		baseCryptoStream = new byte[byteLength];
		if (baseCryptoStream == null)
		    throw new OutOfMemoryError();
		autoMemory = true;
		bitLength = streamLength * 32;
		cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, 0, byteLength).slice();
		position = 0;
		baseOffset = 0;
	    }
	    catch (OutOfMemoryError e)
	    {
		throw e;
	    }
	}
    }
    
    
    /**
     * Uses the given array as a stream of the given number of 32-bit units.
     * 
     * @param stream
     *            array backing the stream
     * @param streamLength
     *            length in 32-bit units
     */
    public void SetCryptoRandomStreamUL(byte[] stream, int streamLength)
    {
	if (stream != null)
	{
	    int byteLength = streamLength * 4;
	    autoMemory = false;
	    bitLength = streamLength * 32;
	    baseCryptoStream = stream;
	    cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, 0, byteLength).slice();
	    position = 0;
	    baseOffset = 0;
	}
    }
    
    
    /**
     * Allocates a new buffer and fills it from a hexadecimal string,
     * two characters per byte.
     * 
     * @param hexStream
     *            hexadecimal string of even length
     */
    @Override
    public void SetCryptoRandomStreamHexString(String hexStream)
    throws OutOfMemoryError, DataFormatException
    {
	try
	{
	    int streamLength = hexStream.length();
	    
	    // The odd-length check runs before any allocation, so "ABC" throws and leaves the stream
	    // unchanged. An empty string gives a zero-length stream with bitLength 0.
	    if (streamLength % 2 != 0)
		throw new DataFormatException("Erroneous hexadecimal string!");
	    int lengthUC = streamLength / 2;
	    // Unlike the int setters, this replaces any existing buffer. A bad character later throws
	    // DataFormatException with the new buffer already in place and only partly filled.
	    baseCryptoStream = new byte[lengthUC];
	    if (baseCryptoStream == null)
		throw new OutOfMemoryError();
	    autoMemory = true;
	    bitLength = lengthUC * 8;
	    cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, 0, lengthUC).slice();
	    position = 0;
	    baseOffset = 0;
	    for (int i = 0; i < lengthUC; i++)
	    {
		byte character = 0;
		
		switch (hexStream.charAt(i * 2))
		{
		case '0':
		    character = 0x00;
		break;
		
		case '1':
		    character = 0x10;
		break;
		
		case '2':
		    character = 0x20;
		break;
		
		case '3':
		    character = 0x30;
		break;
		
		case '4':
		    character = 0x40;
		break;
		
		case '5':
		    character = 0x50;
		break;
		
		case '6':
		    character = 0x60;
		break;
		
		case '7':
		    character = 0x70;
		break;
		
		case '8':
		    // Java bytes are signed, so the high nibbles 8 to F are written as negative literals
		    // with the same bit pattern, e.g. -0x80 is 0x80 and -0x60 is 0xA0.
		    character = -0x80;
		break;
		
		case '9':
		    character = -0x70;
		break;
		
		case 'A':
		case 'a':
		    character = -0x60;
		break;
		
		case 'B':
		case 'b':
		    character = -0x50;
		break;
		
		case 'C':
		case 'c':
		    character = -0x40;
		break;
		
		case 'D':
		case 'd':
		    character = -0x30;
		break;
		
		case 'E':
		case 'e':
		    character = -0x20;
		break;
		
		case 'F':
		case 'f':
		    character = -0x10;
		break;
		
		default:
		    throw new DataFormatException("Erroneous hexadecimal string!");
		}
		// The low nibble is ORed into the high nibble, e.g. "A5" gives -0x60 | 0x05 = 0xA5, which
		// is -0x5B as a signed byte.
		switch (hexStream.charAt(i * 2 + 1))
		{
		case '0':
		    character |= 0x00;
		break;
		
		case '1':
		    character |= 0x01;
		break;
		
		case '2':
		    character |= 0x02;
		break;
		
		case '3':
		    character |= 0x03;
		break;
		
		case '4':
		    character |= 0x04;
		break;
		
		case '5':
		    character |= 0x05;
		break;
		
		case '6':
		    character |= 0x06;
		break;
		
		case '7':
		    character |= 0x07;
		break;
		
		case '8':
		    character |= 0x08;
		break;
		
		case '9':
		    character |= 0x09;
		break;
		
		case 'A':
		case 'a':
		    character |= 0x0A;
		break;
		
		case 'B':
		case 'b':
		    character |= 0x0B;
		break;
		
		case 'C':
		case 'c':
		    character |= 0x0C;
		break;
		
		case 'D':
		case 'd':
		    character |= 0x0D;
		break;
		
		case 'E':
		case 'e':
		    character |= 0x0E;
		break;
		
		case 'F':
		case 'f':
		    character |= 0x0F;
		break;
		
		default:
		    throw new DataFormatException("Erroneous hexadecimal string!");
		}
		SetUCPosition(i, character);
	    }
	}
	catch (OutOfMemoryError e)
	{
	    throw e;
	}
    }
    
    
    /**
     * Makes subStream share this stream's buffer from the given
     * byte position up to the end.
     * 
     * @param subStream
     *            stream to set up as a view
     * @param pos
     *            start position in bytes
     */
    @Override
    public void GetUCSubRandomStream(BaseCryptoRandomStream subStream, int pos)
    throws IndexOutOfBoundsException
    {
	try
	{
	    if (pos >= GetUCLength())
		throw new IndexOutOfBoundsException("Positions exceeded stream length !");
	    // The view runs to the end of this stream, e.g. a 20-bit stream with pos 1 gives 12 bits
	    // held in 2 bytes starting at byte baseOffset + 1.
	    subStream.bitLength = GetBitLength() - (pos * 0x08);
	    int byteLength = 0;
	    
	    if (subStream.bitLength % 8 != 0)
		byteLength = (subStream.bitLength / 8) + 1;
	    else
		byteLength = (subStream.bitLength / 8);
	    ((DefaultCryptoRandomStream)subStream).baseCryptoStream = baseCryptoStream;
	    ((DefaultCryptoRandomStream)subStream).baseOffset = baseOffset + pos;
	    // wrap() sets the position at baseOffset and slice() rebases it, so index 0 of the view is
	    // byte baseOffset of the shared array. Writes through either stream are visible in both.
	    subStream.cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, ((DefaultCryptoRandomStream)subStream).baseOffset, byteLength).slice();
	    subStream.position = 0;
	    ((DefaultCryptoRandomStream)subStream).autoMemory = false;
	}
	catch (IndexOutOfBoundsException e)
	{
	    throw e;
	}
    }
    
    
    /**
     * Makes subStream share this stream's buffer from the given
     * 16-bit position up to the end.
     * 
     * @param subStream
     *            stream to set up as a view
     * @param pos
     *            start position in 16-bit units
     */
    @Override
    public void GetUSSubRandomStream(BaseCryptoRandomStream subStream, int pos)
    throws IndexOutOfBoundsException
    {
	try
	{
	    if (pos >= GetUSLength())
		throw new IndexOutOfBoundsException("Positions exceeded stream length !");
	    // Each 16-bit unit is 0x10 bits and 2 bytes, e.g. pos 3 moves the view 6 bytes into the
	    // shared array.
	    subStream.bitLength = GetBitLength() - (pos * 0x10);
	    int byteLength = 0;
	    
	    if (subStream.bitLength % 8 != 0)
		byteLength = (subStream.bitLength / 8) + 1;
	    else
		byteLength = (subStream.bitLength / 8);
	    ((DefaultCryptoRandomStream)subStream).baseCryptoStream = baseCryptoStream;
	    ((DefaultCryptoRandomStream)subStream).baseOffset = baseOffset + (pos * 2);
	    subStream.cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, ((DefaultCryptoRandomStream)subStream).baseOffset, byteLength).slice();
	    subStream.position = 0;
	    ((DefaultCryptoRandomStream)subStream).autoMemory = false;
	}
	catch (IndexOutOfBoundsException e)
	{
	    throw e;
	}
    }
    
    
    /**
     * Makes subStream share this stream's buffer from the given
     * 32-bit position up to the end.
     * 
     * @param subStream
     *            stream to set up as a view
     * @param pos
     *            start position in 32-bit units
     */
    @Override
    public void GetULSubRandomStream(BaseCryptoRandomStream subStream, int pos)
    throws IndexOutOfBoundsException
    {
	try
	{
	    if (pos >= GetULLength())
		throw new IndexOutOfBoundsException("Positions exceeded stream length !");
	    // Each 32-bit unit is 0x20 bits and 4 bytes, e.g. pos 2 starts the view 8 bytes in.
	    subStream.bitLength = GetBitLength() - (pos * 0x20);
	    int byteLength = 0;
	    
	    if (subStream.bitLength % 8 != 0)
		byteLength = (subStream.bitLength / 8) + 1;
	    else
		byteLength = (subStream.bitLength / 8);
	    ((DefaultCryptoRandomStream)subStream).baseCryptoStream = baseCryptoStream;
	    ((DefaultCryptoRandomStream)subStream).baseOffset = baseOffset + (pos * 4);
	    subStream.cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, ((DefaultCryptoRandomStream)subStream).baseOffset, byteLength).slice();
	    // A view starts at its own first byte and never owns the shared array.
	    subStream.position = 0;
	    ((DefaultCryptoRandomStream)subStream).autoMemory = false;
	}
	catch (IndexOutOfBoundsException e)
	{
	    throw e;
	}
    }
    
    
    /**
     * Makes subStream share the given number of bytes of this
     * stream's buffer, starting at the given byte position.
     * 
     * @param subStream
     *            stream to set up as a view
     * @param pos
     *            start position in bytes
     * @param length
     *            length in bytes
     */
    @Override
    public void GetUCSubRandomStream(BaseCryptoRandomStream subStream, int pos, int length)
    throws IndexOutOfBoundsException
    {
	try
	{
	    if (pos >= GetUCLength())
		throw new IndexOutOfBoundsException("Positions exceeded stream length !");
	    // The check counts only whole bytes, so on a 20-bit stream pos + length may be at most 2
	    // and the trailing partial byte cannot be included.
	    if (pos + length > GetBitLength() / 8)
		throw new IndexOutOfBoundsException("Positions plus length exceeded stream length !");
	    // A byte count always gives a multiple of 8 bits, so the rounding below never adds a byte
	    // here.
	    subStream.bitLength = length * 8;
	    int byteLength = 0;
	    
	    if (subStream.bitLength % 8 != 0)
		byteLength = (subStream.bitLength / 8) + 1;
	    else
		byteLength = (subStream.bitLength / 8);
	    ((DefaultCryptoRandomStream)subStream).baseCryptoStream = baseCryptoStream;
	    ((DefaultCryptoRandomStream)subStream).baseOffset = baseOffset + pos;
	    subStream.cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, ((DefaultCryptoRandomStream)subStream).baseOffset, byteLength).slice();
	    subStream.position = 0;
	    ((DefaultCryptoRandomStream)subStream).autoMemory = false;
	}
	catch (IndexOutOfBoundsException e)
	{
	    throw e;
	}
    }
    
    
    /**
     * Makes subStream share the given number of 16-bit units of this
     * stream's buffer, starting at the given 16-bit position.
     * 
     * @param subStream
     *            stream to set up as a view
     * @param pos
     *            start position in 16-bit units
     * @param length
     *            length in 16-bit units
     */
    @Override
    public void GetUSSubRandomStream(BaseCryptoRandomStream subStream, int pos, int length)
    throws IndexOutOfBoundsException
    {
	try
	{
	    if (pos >= GetUSLength())
		throw new IndexOutOfBoundsException("Positions exceeded stream length !");
	    // Only whole 16-bit units count, so a 40-bit stream admits pos + length up to 2.
	    if (pos + length > GetBitLength() / 16)
		throw new IndexOutOfBoundsException("Positions plus length exceeded stream length !");
	    subStream.bitLength = length * 16;
	    int byteLength = 0;
	    
	    if (subStream.bitLength % 8 != 0)
		byteLength = (subStream.bitLength / 8) + 1;
	    else
		byteLength = (subStream.bitLength / 8);
	    ((DefaultCryptoRandomStream)subStream).baseCryptoStream = baseCryptoStream;
	    ((DefaultCryptoRandomStream)subStream).baseOffset = baseOffset + (pos * 2);
	    subStream.cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, ((DefaultCryptoRandomStream)subStream).baseOffset, byteLength).slice();
	    subStream.position = 0;
	    ((DefaultCryptoRandomStream)subStream).autoMemory = false;
	}
	catch (IndexOutOfBoundsException e)
	{
	    throw e;
	}
    }
    
    
    /**
     * Makes subStream share the given number of 32-bit units of this
     * stream's buffer, starting at the given 32-bit position.
     * 
     * @param subStream
     *            stream to set up as a view
     * @param pos
     *            start position in 32-bit units
     * @param length
     *            length in 32-bit units
     */
    @Override
    public void GetULSubRandomStream(BaseCryptoRandomStream subStream, int pos, int length)
    throws IndexOutOfBoundsException
    {
	try
	{
	    if (pos >= GetULLength())
		throw new IndexOutOfBoundsException("Positions exceeded stream length !");
	    // Only whole 32-bit units count, so a 72-bit stream admits pos + length up to 2.
	    if (pos + length > GetBitLength() / 32)
		throw new IndexOutOfBoundsException("Positions plus length exceeded stream length !");
	    subStream.bitLength = length * 32;
	    int byteLength = 0;
	    
	    if (subStream.bitLength % 8 != 0)
		byteLength = (subStream.bitLength / 8) + 1;
	    else
		byteLength = (subStream.bitLength / 8);
	    ((DefaultCryptoRandomStream)subStream).baseCryptoStream = baseCryptoStream;
	    ((DefaultCryptoRandomStream)subStream).baseOffset = baseOffset + (pos * 4);
	    subStream.cryptoBuffer = ByteBuffer.wrap(baseCryptoStream, ((DefaultCryptoRandomStream)subStream).baseOffset, byteLength).slice();
	    subStream.position = 0;
	    ((DefaultCryptoRandomStream)subStream).autoMemory = false;
	}
	catch (IndexOutOfBoundsException e)
	{
	    throw e;
	}
    }
    
    
    @Override
    public CryptoRandomStreams GetCryptoRandomStreamType()
    {
	return cryptoRandomStreamType;
    }
}
