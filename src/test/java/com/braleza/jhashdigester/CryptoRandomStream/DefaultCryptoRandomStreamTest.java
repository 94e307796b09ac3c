package com.braleza.jhashdigester.CryptoRandomStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.zip.DataFormatException;

import org.junit.Test;

/**
 * Pruebas de DefaultCryptoRandomStream: lectura de cadenas hexadecimales, límites de los
 * sub-streams y escrituras compartidas con el stream padre.
 */
public class DefaultCryptoRandomStreamTest
{
    @Test
    public void hexadecimalSeLeeIgual() throws DataFormatException
    {
	// Cada dígito, en mayúscula y en minúscula, aparece como nibble alto y como nibble bajo.
	DefaultCryptoRandomStream stream = new DefaultCryptoRandomStream();
	stream.SetCryptoRandomStreamHexString("0123456789ABCDEF123456789ABCDEF0abcdefbcdefa");
	
	assertArrayEquals(new byte[] {
		0x01, 0x23, 0x45, 0x67, (byte)0x89, (byte)0xAB, (byte)0xCD, (byte)0xEF,
		0x12, 0x34, 0x56, 0x78, (byte)0x9A, (byte)0xBC, (byte)0xDE, (byte)0xF0,
		(byte)0xAB, (byte)0xCD, (byte)0xEF, (byte)0xBC, (byte)0xDE, (byte)0xFA },
		stream.baseCryptoStream);
	assertEquals(22 * 8, stream.GetBitLength());
    }
    
    @Test
    public void hexadecimalImparSeRechazaSinTocarElStream() throws DataFormatException
    {
	DefaultCryptoRandomStream stream = new DefaultCryptoRandomStream();
	stream.SetCryptoRandomStreamHexString("A5");
	byte[] anterior = stream.baseCryptoStream;
	try
	{
	    stream.SetCryptoRandomStreamHexString("ABC");
	    fail("Longitud impar aceptada");
	}
	catch (DataFormatException e)
	{
	}
	assertSame(anterior, stream.baseCryptoStream);
	assertEquals(8, stream.GetBitLength());
    }
    
    @Test
    public void digitoNoHexadecimalSeRechaza()
    {
	for (String malo : new String[] { "g0", "0g", "0 ", "-1" })
	{
	    try
	    {
		new DefaultCryptoRandomStream().SetCryptoRandomStreamHexString("00" + malo);
		fail("Aceptado: " + malo);
	    }
	    catch (DataFormatException e)
	    {
	    }
	}
    }
    
    @Test
    public void limitesDeLosSubStreams() throws DataFormatException
    {
	// El padre es una vista de los 8 primeros bytes de un array de 12, así que pasarse de su
	// final no lo detiene el array: lo tiene que detectar la comprobación de límites.
	DefaultCryptoRandomStream todo = new DefaultCryptoRandomStream();
	todo.SetCryptoRandomStreamHexString("00112233445566778899AABB");
	DefaultCryptoRandomStream padre = new DefaultCryptoRandomStream();
	todo.GetUCSubRandomStream(padre, 0, 8);
	DefaultCryptoRandomStream hijo = new DefaultCryptoRandomStream();
	
	// Dentro: la última unidad y un tramo que acaba justo al final.
	padre.GetUCSubRandomStream(hijo, 7);
	assertEquals(7, hijo.baseOffset);
	assertEquals(8, hijo.GetBitLength());
	padre.GetUSSubRandomStream(hijo, 2, 2);
	assertEquals(4, hijo.baseOffset);
	assertEquals(32, hijo.GetBitLength());
	padre.GetULSubRandomStream(hijo, 1);
	assertEquals(4, hijo.baseOffset);
	assertEquals(32, hijo.GetBitLength());
	
	// Fuera: una posición más allá del final, o un tramo que se pasa en una unidad.
	int rechazados = 0;
	try { padre.GetUCSubRandomStream(hijo, 8); } catch (IndexOutOfBoundsException e) { rechazados++; }
	try { padre.GetUSSubRandomStream(hijo, 4); } catch (IndexOutOfBoundsException e) { rechazados++; }
	try { padre.GetULSubRandomStream(hijo, 2); } catch (IndexOutOfBoundsException e) { rechazados++; }
	try { padre.GetUCSubRandomStream(hijo, 6, 3); } catch (IndexOutOfBoundsException e) { rechazados++; }
	try { padre.GetUSSubRandomStream(hijo, 3, 2); } catch (IndexOutOfBoundsException e) { rechazados++; }
	try { padre.GetULSubRandomStream(hijo, 1, 2); } catch (IndexOutOfBoundsException e) { rechazados++; }
	assertEquals(6, rechazados);
    }
    
    @Test
    public void escriturasDelSubStreamSeVenEnElPadre() throws DataFormatException
    {
	DefaultCryptoRandomStream padre = new DefaultCryptoRandomStream();
	padre.SetCryptoRandomStreamHexString("00112233445566778899AABB");
	DefaultCryptoRandomStream hijo = new DefaultCryptoRandomStream();
	DefaultCryptoRandomStream nieto = new DefaultCryptoRandomStream();
	
	padre.GetULSubRandomStream(hijo, 1);
	hijo.SetUCPosition(0, (byte)0x7F);
	// Un sub-stream de un sub-stream suma los dos desplazamientos: byte 4 + 2 + 1 del padre.
	hijo.GetUSSubRandomStream(nieto, 1, 1);
	nieto.SetUCPosition(1, (byte)0x80);
	
	assertEquals(0x7F, padre.baseCryptoStream[4]);
	assertEquals((byte)0x80, padre.baseCryptoStream[7]);
    }
}
