package com.braleza.jhashdigester.CryptoRandomStream;

/**
 * Kinds of crypto random stream; each stream reports its own through GetCryptoRandomStreamType().
 */
public enum CryptoRandomStreams
{
    DefaultStream
}
