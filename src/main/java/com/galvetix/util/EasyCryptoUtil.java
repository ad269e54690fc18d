/*
 * Encrypts and decrypts strings with Blowfish using one fixed static key and carries the
 * ciphertext as lowercase hex text. enc encodes the text as UTF-8, encrypts it and hex-encodes the
 * result with toString; dec reverses this through toBytes and decodes the plaintext as UTF-8. Any
 * failure is logged and rethrown as an IllegalStateException named after the operation.
 */
package com.galvetix.util;

import com.galvetix.lite.LibCache;
import com.galvetix.lite.StrBuf;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * <pre>
 * 簡易暗号化ユーティリティ
 * </pre>
 *
 */
public class EasyCryptoUtil {

    /**
     * Key material shared by enc and dec; text from enc only decrypts while both use the same
     * bytes.
     */
    private static byte[] keyBytes = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

    /**
     * Masking with 0xFF turns each byte into two lowercase hex digits, e.g. (byte)0x0A gives "0a"
     * and (byte)-1 gives "ff", so the output is twice the input length.
     */
    public static String toString(byte[] b) {

        StrBuf sb = LibCache.getSharedStrBuf();
        synchronized (sb) {
            sb.setLength(0);
            for (int i = 0; i < b.length; i++) {
                String hex = Integer.toHexString(0xFF & b[i]);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        }

    }

    /**
     * Reads two characters per byte, e.g. "0aff" gives {0x0A, (byte)0xFF}. An odd trailing
     * character is dropped, and non-hex text throws NumberFormatException.
     */
    public static byte[] toBytes(String s) {

        int l = s.length();
        byte[] b = new byte[l / 2];
        for (int i = 0; i < l - 1; i += 2) {
            b[i / 2] = (byte)Integer.parseInt(s.substring(i, i + 2), 16);
        }
        return b;

    }

    public static String enc(String src) throws IllegalStateException {

        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, "Blowfish");
            // With no mode or padding in the name, the provider's default transformation applies.
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(src.getBytes("UTF8"));
            return toString(encrypted);
        } catch (Exception ex) {
            Dump.out.error("", ex);
            throw new IllegalStateException("enc");
        }

    }

    public static String dec(String src) throws IllegalStateException {

        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Malformed hex or a bad ciphertext length ends in the catch below as
            // IllegalStateException("dec").
            byte[] decrypted = cipher.doFinal(toBytes(src));
            return new String(decrypted, "UTF8");
        } catch (Exception ex) {
            Dump.out.error("", ex);
            throw new IllegalStateException("dec");
        }

    }

    public static void main(String[] args) throws Exception {

    }

}
