/*
 * AES helpers built around one static key. setKeySpec stores the key; encrypt and decrypt run
 * AES/ECB without padding; a second decrypt runs AES/CBC with PKCS5 padding and an IV from the
 * caller; the Ble variants process 20-byte frames. When no key has been set, each cipher method
 * logs and returns its input unchanged, so setKeySpec must run first, and hasKey reports whether
 * it has. Each call builds and initialises a new Cipher and stores it in the shared cipher field.
 */
package com.peldera.apible;

import androidx.annotation.Keep;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

    private static String algorithm = "AES";
    private static String mode = "ECB";
    private static String padding = "NoPadding";

    private static SecretKeySpec keySpec;
    private static Cipher cipher;

    @Keep
    public static void setKeySpec(byte[] key) {
        keySpec = new SecretKeySpec(key, algorithm);
        // Once this returns, the caller's key array holds only zeros.
        Arrays.fill(key, (byte) 0);
    }

    public static byte[] encrypt(byte[] src) {
        if (keySpec == null) {
            Utils.errorLog("Crypt", "No key encriptation found. Try to fetch again.");
            return src;
        }

        // Without padding, the input length must be a multiple of 16. Otherwise doFinal throws,
        // the exception is printed, and this zero-filled buffer of the input's length is returned.
        byte[] encrypted = new byte[src.length];

        try {
            cipher = Cipher.getInstance(algorithm + "/" + mode + "/" + padding);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            encrypted = cipher.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    public static byte[] decrypt(byte[] src) {
        if (keySpec == null) {
            Utils.errorLog("Crypt", "No key encriptation found. Try to fetch again.");
            return src;
        }

        byte[] decrypted = new byte[src.length];

        try {
            cipher = Cipher.getInstance(algorithm + "/" + mode + "/" + padding);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            decrypted = cipher.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decrypted;
    }

    @Keep
    public static byte[] decrypt(byte[] src, byte[] iv) {
        if (keySpec == null) {
            Utils.errorLog("Crypt", "No key encriptation found. Try to fetch again.");
            return src;
        }

        // On success the result is shorter than src by the removed padding. On failure this zero
        // buffer is returned.
        byte[] decrypted = new byte[src.length];

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, paramSpec);
            decrypted = cipher.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decrypted;
    }

    public static byte[] decryptBle(byte[] data) {
        // Frame layout: bytes 0 to 2 pass through Utils.restoreBytes, bytes 3 to 18 form exactly
        // one 16-byte block that is decrypted, and byte 19 is copied unchanged. data must be at
        // least 20 bytes long.
        byte[] result = new byte[20];
        byte[] encryptedData = new byte[16];
        System.arraycopy(data, 3, encryptedData, 0, 16);
        byte[] encryptedResult = decrypt(encryptedData);
        System.arraycopy(encryptedResult, 0, result, 3, 16);
        byte[] tempMessageCounter = Utils.restoreBytes(data);
        System.arraycopy(tempMessageCounter, 0, result, 0, 3);
        result[19] = data[19];

        return result;
    }

    public static byte[] encryptBle(byte[] data) {
        byte[] result = new byte[20];
        byte[] encryptedData = new byte[16];
        System.arraycopy(data, 3, encryptedData, 0, 16);
        byte[] encryptedResult = encrypt(encryptedData);
        System.arraycopy(encryptedResult, 0, result, 3, 16);
        // Mirrors decryptBle, but uses Utils.displaceBytes on the first three bytes and encrypts
        // the middle block.
        byte[] tempMessageCounter = Utils.displaceBytes(data);
        System.arraycopy(tempMessageCounter, 0, result, 0, 3);
        result[19] = data[19];
        return result;
    }

    @Keep
    public static boolean hasKey() {
        return keySpec != null;
    }
}
