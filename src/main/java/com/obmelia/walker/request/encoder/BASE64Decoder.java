/*
 * Decodes with okio's ByteString and turns its null result, for text that is not Base64, into an
 * IOException, so callers never receive null.
 */
package com.obmelia.walker.request.encoder;

import java.io.IOException;

import okio.ByteString;

/**
 * Standard Base64 (RFC 4648) with padding; whitespace is skipped.
 */
public class BASE64Decoder extends CharacterDecoder {
    @Override
    public byte[] decodeBuffer(String text) throws IOException {
        ByteString bytes = ByteString.decodeBase64(text);
        if (bytes == null) {
            throw new IOException("not Base64");
        }
        return bytes.toByteArray();
    }
}
