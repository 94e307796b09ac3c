import java.util.zip.DataFormatException;

import com.braleza.jhashdigester.CryptoRandomStream.DefaultCryptoRandomStream;

/**
 * Ejemplo de DefaultCryptoRandomStream: tamaños en bits, bytes, unidades de 16 y 32 bits, carga
 * desde una cadena hexadecimal y un sub-stream que comparte el buffer de su padre.
 */
public class CryptoRandomStreamEjemplo
{
    /** Bytes del stream en hexadecimal, leídos del array compartido desde su desplazamiento. */
    static String hex(DefaultCryptoRandomStream stream)
    {
	StringBuilder texto = new StringBuilder();
	for (int i = 0; i < stream.GetUCLength(); i++)
	    texto.append(String.format("%02X", stream.baseCryptoStream[stream.baseOffset + i] & 0xFF));
	return texto.toString();
    }
    
    
    public static void main(String[] args) throws DataFormatException
    {
	DefaultCryptoRandomStream bits = new DefaultCryptoRandomStream(20);
	System.out.println("20 bits: " + bits.GetBitLength() + " bits en " + bits.baseCryptoStream.length + " bytes");
	
	DefaultCryptoRandomStream bytes = new DefaultCryptoRandomStream();
	bytes.SetCryptoRandomStreamUC(5);
	System.out.println("5 bytes: " + bytes.GetBitLength() + " bits");
	
	DefaultCryptoRandomStream us = new DefaultCryptoRandomStream();
	us.SetCryptoRandomStreamUS(3);
	System.out.println("3 unidades de 16 bits: " + us.GetBitLength() + " bits, " + us.GetUSLength() + " unidades");
	
	DefaultCryptoRandomStream ul = new DefaultCryptoRandomStream();
	ul.SetCryptoRandomStreamUL(2);
	System.out.println("2 unidades de 32 bits: " + ul.GetBitLength() + " bits, " + ul.GetULLength() + " unidades");
	
	DefaultCryptoRandomStream padre = new DefaultCryptoRandomStream();
	padre.SetCryptoRandomStreamHexString("00112233A5b6C7d8");
	System.out.println("Desde hexadecimal \"00112233A5b6C7d8\": " + hex(padre) + " (" + padre.GetBitLength() + " bits)");
	
	// Sub-stream de 2 unidades de 16 bits desde la unidad 1 (bytes 2 a 5 del padre).
	DefaultCryptoRandomStream hijo = new DefaultCryptoRandomStream();
	padre.GetUSSubRandomStream(hijo, 1, 2);
	System.out.println("Sub-stream (16 bits, pos 1, 2 unidades): " + hex(hijo));
	hijo.SetUCPosition(0, (byte)0xFF);
	System.out.println("Tras escribir FF en el byte 0 del sub-stream:");
	System.out.println("  sub-stream: " + hex(hijo));
	System.out.println("  padre:      " + hex(padre));
    }
}
