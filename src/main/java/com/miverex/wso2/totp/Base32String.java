package com.miverex.wso2.totp;

import java.util.Locale;

/**
 * Decodes Base32 text with the RFC 4648 alphabet (A-Z, 2-7). Case is ignored, and so are spaces,
 * hyphens and trailing "=" padding; any other character is illegal.
 */
public class Base32String {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String encoded) throws DecodingException {
        String text = encoded.replace(" ", "").replace("-", "").replaceAll("=+$", "")
                .toUpperCase(Locale.US);
        // Every character carries 5 bits; bits left over after the last whole byte are dropped.
        byte[] result = new byte[text.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int next = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = ALPHABET.indexOf(text.charAt(i));
            if (value < 0) {
                throw new DecodingException("Illegal character: " + text.charAt(i));
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                result[next++] = (byte) (buffer >> bits);
            }
        }
        return result;
    }

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }
}
