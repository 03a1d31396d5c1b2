package com.obmelia.walker.request.encoder;

import okio.ByteString;

/**
 * Standard Base64 (RFC 4648) with padding, on one line: EncryptUtil maps every character it writes.
 */
public class BASE64Encoder {
    public String encode(byte[] data) {
        return ByteString.of(data).base64();
    }
}
