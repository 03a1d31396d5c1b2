package com.obmelia.walker.request.encoder;

import java.io.IOException;

/**
 * Turns text back into the bytes it encodes.
 */
public abstract class CharacterDecoder {
    public abstract byte[] decodeBuffer(String text) throws IOException;
}
