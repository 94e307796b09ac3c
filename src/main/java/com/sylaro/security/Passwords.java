package com.sylaro.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Resúmenes de contraseñas tal como los compara el servidor.
 */
public class Passwords {

	/**
	 * SHA-256 de los bytes UTF-8 del texto, en hexadecimal con minúsculas.
	 */
	public static String digestSha256(String plain) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(plain.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Toda plataforma Java y Android trae SHA-256 y UTF-8
			throw new IllegalStateException(e);
		}
	}

}
