/*
 * Encodes and decodes payloads by Base64 followed by a character shift over the alphabet w.
 * encrypt shifts each Base64 character by a random offset of 0 to 3 plus a code taken from a
 * repeating MD5 hex key, then appends a marker for the offset. decrypt reads the marker, rebuilds
 * the same key and reverses the shift before Base64-decoding as UTF-8.
 */
package com.obmelia.walker.request;

import com.obmelia.walker.request.encoder.BASE64Decoder;
import com.obmelia.walker.request.encoder.BASE64Encoder;
import com.obmelia.walker.request.encoder.CharacterDecoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class EncryptUtil {
	
	  /**
	   * Shifted values are indices into this string and wrap by 67; encrypt and decrypt both
	   * depend on its exact order.
	   */
	  private static String w = "st=lDEFABCNOPyzghi_jQRST-UwxkVWXYZabcdef+IJK6/7nopqr89LMmGH012345uv";
	public static int ord(char c) {
	    if (c < 128)
	        return (int)c;
	    return ord(Character.toString(c));
	}

	/**
	 * Returns the first UTF-8 byte as 0 to 255, or 0 for an empty string.
	 */
	public static int ord(String s) {
	    if (s.length() > 0) {
	        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
	        return bytes[0] & 255;
	    }
	   return 0;

	}
	public static String decrypt(String encodeStr) throws IOException {
		// The last character is the offset marker; an empty input makes charAt(-1) throw
		// StringIndexOutOfBoundsException.
		char x = encodeStr.charAt(encodeStr.length() - 1);
		int i = w.indexOf(x);
		String key = "YOUR_ENCRYPT_KEY" + x;
		String md5Code = getMD5(key.getBytes());
		String encodeStr1 = encodeStr.substring(0, encodeStr.length() - 1);
		String decodeStr = "";
		int flag = 0;
		
	
		for (int ix = 0; ix < encodeStr1.length(); ++ix) {
			// flag cycles through the 32 hex characters of the key, so the key repeats every 32
			// input characters.
			if (flag == md5Code.length()) {
				flag = 0;
			}
			int ch1 = w.indexOf(encodeStr1.charAt(ix)) - i - ord(md5Code.charAt(flag));
			// Example: offset 2, key character 'a' (97), encrypted index 37: 37 - 2 - 97 = -62,
			// and adding 67 gives 5, the original index.
			while (ch1 < 0) {
				ch1 += 67;
			}
			decodeStr = decodeStr + w.charAt(ch1);
			++flag;
		}

		
	      CharacterDecoder decoder = new BASE64Decoder();
	      decodeStr = new String(decoder.decodeBuffer(decodeStr), "UTF-8");
	      return decodeStr;
		
		
	}

	public static String encrypt(String dataStr) throws UnsupportedEncodingException {
		// Only the first four characters of w can be markers, and indexOf in decrypt turns the
		// marker back into this offset.
		int i = new Random().nextInt(4);
		char x = w.charAt(i);
		String key = "YOUR_ENCRYPT_KEY" + x;
		String md5Code = getMD5(key.getBytes());
		BASE64Encoder encoder = new BASE64Encoder();
		byte[] byteArray = dataStr.getBytes("UTF-8");
		
		String encodeStr = encoder.encode(byteArray);
		String encodeStr1 = "";
		int flag = 0;
		
		for (int ix = 0; ix < encodeStr.length(); ++ix) {
			if (flag == md5Code.length()) {
               flag = 0;
			}
			// Example: index 5 + offset 2 + 'a' (97) = 104, and 104 % 67 = 37.
			int ch = w.indexOf(encodeStr.charAt(ix)) + i + ord(md5Code.charAt(flag));
			encodeStr1 = encodeStr1 + w.charAt(ch % 67); 
			++flag;
		}

		return encodeStr1 + x;
	}
    
    public static String getMD5(byte[] source) {
        String s = null;
        char hexDigits[] = {// 用来将字节转换成 16 进制表示的字符
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            md.update(source);
            byte tmp[] = md.digest(); // MD5 的计算结果是一个 128 位的长整数，
            // 用字节表示就是 16 个字节
            char str[] = new char[16 * 2]; // 每个字节用 16 进制表示的话，使用两个字符，
            // 所以表示成 16 进制需要 32 个字符
            int k = 0; // 表示转换结果中对应的字符位置
            for (int i = 0; i < 16; i++) { // 从第一个字节开始，对 MD5 的每一个字节
                // 转换成 16 进制字符的转换
                byte byte0 = tmp[i]; // 取第 i 个字节
                // Masking after the shift keeps only the high nibble even though the byte was
                // sign-extended, so 0xA3 gives "a3".
                str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换,
                // >>> 为逻辑右移，将符号位一起右移
                str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
            }
            s = new String(str); // 换后的结果转换为字符串

        } catch (Exception e) {
            // On failure the stack trace is printed and null is returned.
            e.printStackTrace();
        }
        return s;
    }
     public static void main(String[] args) throws IOException
     {
    	 System.out.println(encrypt("aaaa"));
    	 System.out.println(decrypt(encrypt("aaaa")));
     }
}
